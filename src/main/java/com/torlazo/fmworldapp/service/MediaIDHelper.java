package com.torlazo.fmworldapp.service;

/**
 * Id dei media del catalogo per l'auto: "__ROOT__" è la radice sfogliabile,
 * le radio riproducibili hanno come id l'id della radio, eventualmente preceduto
 * dalla categoria sfogliata ("categoria|idRadio").
 */
public class MediaIDHelper {

    private static final char LEAF_SEPARATOR = '|';

    // id della radio contenuto nel mediaId
    public static String extractMusicIDFromMediaID(String mediaID) {
        int pos = mediaID.indexOf(LEAF_SEPARATOR);
        if (pos >= 0) {
            return mediaID.substring(pos + 1);
        }
        return mediaID;
    }

    // un mediaId è sfogliabile se non indica una singola radio di una categoria
    public static boolean isBrowseable(String mediaID) {
        return mediaID.indexOf(LEAF_SEPARATOR) < 0;
    }
}
