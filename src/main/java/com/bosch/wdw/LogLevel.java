package com.bosch.wdw;

/**
 * Level of the SDK's log output.
 */
public enum LogLevel {
    Error,
    Warning,
    Info,
    None
}
