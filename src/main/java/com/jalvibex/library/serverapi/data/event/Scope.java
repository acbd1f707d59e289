/*
 * Two values; CreateSessionTask logs its failures with Generation.
 */
package com.jalvibex.library.serverapi.data.event;

/**
 * Describes scope for application event: in scope of generation, or fragment.
 */
public enum Scope {

    Fragment,
    Generation
}
