package com.jalvibex.library.serverapi.data.event;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One step (before, complete, errors) of an HTTP call; the steps of a call share the id.
 */
public class NetworkEvent extends Event {

    private static final long serialVersionUID = 1L;

    public enum Type {
        Before,
        Complete,
        Errors
    }

    /**
     * The headers of the request (before) or of the response.
     */
    public static class BeforeCustom implements Serializable {

        private static final long serialVersionUID = 1L;

        public HashMap<String, Object> headers = new HashMap<>();

        public BeforeCustom(Map<String, Object> headers) {
            for (Map.Entry<String, Object> entry : headers.entrySet()) {
                Object value = entry.getValue();
                this.headers.put(entry.getKey(), value instanceof List ? new ArrayList<>((List<?>) value) : value);
            }
        }
    }

    public String id;
    public String type;
    public String url;
    public long size;
    public String method;
    public BeforeCustom custom;
    public int status;
    public String error;

    public NetworkEvent(String id, String type) {
        this.id = id;
        this.type = type;
    }
}
