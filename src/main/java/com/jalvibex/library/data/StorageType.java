/*
 * Storage kind recorded for each generation in GenerationInfo.
 */
package com.jalvibex.library.data;

public enum StorageType {
    External,
    Internal
}
