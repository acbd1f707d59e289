package com.jalvibex.library.serverapi.data.event;

/**
 * One point of a touch: its begin, moves and end share the id; x and y are in dp.
 */
public class TouchEvent extends Event {

    private static final long serialVersionUID = 1L;

    public enum Type {
        Begin,
        Move,
        End
    }

    public String type;
    public String id;
    public int x;
    public int y;

    public TouchEvent(long timestamp) {
        super(timestamp);
    }
}
