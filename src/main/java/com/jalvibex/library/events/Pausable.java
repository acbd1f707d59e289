/*
 * Declares pause and resume for components whose background work can be stopped and restarted.
 */
package com.jalvibex.library.events;

/**
 *
 * Interface for object that can be paused and resumed
 *
 */

public interface Pausable {

    void pause();
    void resume();
}
