/*
 * Declares an empty public class with no fields, methods or behavior.
 */
package com.torlazo.fmworldapp.service;

public class FMWorldAutoMusicService {
}
