/*
 * Groups a trace's events under its name and a type string; withName and withType return this, so
 * they can be chained.
 */
package com.jalvibex.library.serverapi.data.event;

import java.io.Serializable;
import java.util.List;

/**
 * A named value that changes over time, with its events.
 */
public class Trace implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum Type {
        String("string"),
        Number("number"),
        Bool("bool");

        private final java.lang.String mStringValue;

        Type(java.lang.String stringValue) {
            mStringValue = stringValue;
        }

        @Override
        public java.lang.String toString() {
            // Gives the lowercase label, so Number prints as "number" while name() still returns
            // "Number".
            return mStringValue;
        }
    }

    public String name;
    public String type;
    public List<TraceEvent> events;

    public Trace withName(String name) {
        this.name = name;
        return this;
    }

    public Trace withType(String type) {
        this.type = type;
        return this;
    }
}
