package com.jalvibex.library.events.manager;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.Writer;

/**
 * Writes each event as JSON to the writer, comma-separated, as items of an array the caller opens and closes.
 */
public class WriterEventsGatherer<T> implements EventsGatherer<T> {

    private final Writer mWriter;
    private final Gson mGson;
    private boolean mIsFirst = true;

    public WriterEventsGatherer(Writer writer, Gson gson) {
        mWriter = writer;
        mGson = gson;
    }

    @Override
    public void add(T event) throws IOException {
        if (!mIsFirst) {
            mWriter.append(',');
        }
        mIsFirst = false;
        mGson.toJson(event, mWriter);
    }
}
