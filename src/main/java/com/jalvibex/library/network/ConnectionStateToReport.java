package com.jalvibex.library.network;

/**
 * Which network event a wrapped connection reports next.
 */
public enum ConnectionStateToReport {
    Before,
    Complete,
    Finished
}
