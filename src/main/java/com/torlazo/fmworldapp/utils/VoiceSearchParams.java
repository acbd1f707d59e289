/*
 * The constructor sorts a voice query into exactly one of the flags. An empty query means any
 * music. A query with no extras, or with a missing or unknown focus, counts as unstructured.
 * Otherwise the focus is matched against the MediaStore content types, and only the extras that
 * fit that focus are read. Fields that were not set stay null or false. Apart from query, the
 * fields are public and can be changed.
 */
package com.torlazo.fmworldapp.utils;

import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;

/**
 * What a "play from search" voice query asks for, read from its query text and the MediaStore extras: any
 * music, a genre, an artist, an album, a song, or plain text.
 */
public class VoiceSearchParams {

    public final String query;
    public boolean isAny;
    public boolean isUnstructured;
    public boolean isGenreFocus;
    public boolean isArtistFocus;
    public boolean isAlbumFocus;
    public boolean isSongFocus;
    public String genre;
    public String artist;
    public String album;
    public String song;

    public VoiceSearchParams(String query, Bundle extras) {
        this.query = query;

        // A null or "" query gives isAny, and the extras are then ignored.
        if (TextUtils.isEmpty(query)) {
            isAny = true;
        } else {
            if (extras == null) {
                isUnstructured = true;
            } else {
                String genreKey = MediaStore.Audio.Genres.ENTRY_CONTENT_TYPE;
                // A missing focus is null, which matches none of the types and leads to
                // isUnstructured.
                String focus = extras.getString(MediaStore.EXTRA_MEDIA_FOCUS);
                if (TextUtils.equals(focus, genreKey)) {
                    isGenreFocus = true;
                    genre = extras.getString("android.intent.extra.genre");
                    // Only genre focus falls back to the query, so "jazz" with no genre extra
                    // gives genre "jazz"; the other focuses can leave their fields null.
                    if (TextUtils.isEmpty(genre))
                        genre = query;
                } else if (TextUtils.equals(focus, MediaStore.Audio.Artists.ENTRY_CONTENT_TYPE)) {
                    isArtistFocus = true;
                    genre = extras.getString("android.intent.extra.genre");
                    artist = extras.getString(MediaStore.EXTRA_MEDIA_ARTIST);
                } else if (TextUtils.equals(focus, MediaStore.Audio.Albums.ENTRY_CONTENT_TYPE)) {
                    isAlbumFocus = true;
                    album = extras.getString(MediaStore.EXTRA_MEDIA_ALBUM);
                    genre = extras.getString("android.intent.extra.genre");
                    artist = extras.getString(MediaStore.EXTRA_MEDIA_ARTIST);
                } else if (TextUtils.equals(focus, MediaStore.Audio.Media.ENTRY_CONTENT_TYPE)) {
                    isSongFocus = true;
                    song = extras.getString(MediaStore.EXTRA_MEDIA_TITLE);
                    album = extras.getString(MediaStore.EXTRA_MEDIA_ALBUM);
                    genre = extras.getString("android.intent.extra.genre");
                    artist = extras.getString(MediaStore.EXTRA_MEDIA_ARTIST);
                } else {
                    isUnstructured = true;
                }
            }
        }
    }

    @Override
    public String toString() {
        // Shows every field, including null ones as "null", which makes it usable for log lines.
        return "query=" + query + " isAny=" + isAny + " isUnstructured=" + isUnstructured + " isGenreFocus="
                + isGenreFocus + " isArtistFocus=" + isArtistFocus + " isAlbumFocus=" + isAlbumFocus
                + " isSongFocus=" + isSongFocus + " genre=" + genre + " artist=" + artist + " album=" + album
                + " song=" + song;
    }
}
