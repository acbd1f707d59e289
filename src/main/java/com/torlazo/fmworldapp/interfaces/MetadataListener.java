/*
 * Receives an updated metadata string through onMetadataUpdated.
 */
package com.torlazo.fmworldapp.interfaces;

public interface MetadataListener {

    void onMetadataUpdated(String metadata);
}
