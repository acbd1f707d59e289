package com.torlazo.fmworldapp.objects.api;

/** Detail of one news item, as CallbackApi.onNewsDetails hands it on; no caller reads a member. */
public class NewsDetails {
}
