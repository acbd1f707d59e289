/*
 * Listener for an active-status boolean change and a no-argument click event.
 */
package com.torlazo.fmworldapp.listeners;

public interface VoteManagerListener {
    void onChangeActiveStatus(boolean activeStatus);

    void onClickEvent();
}
