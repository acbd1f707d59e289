/*
 * Defines the result notifications an HTTP request can deliver: raw JSON, app data, Spotify
 * operations, radio, region, city, frequency and news lists, banners, polls, errors and plain
 * yes/no outcomes. Every method has an empty body, so a subclass overrides only the hooks it
 * expects, and any other notification is silently dropped.
 */
package com.torlazo.fmworldapp.http;

import com.google.gson.JsonArray;
import com.torlazo.fmworldapp.objects.api.App;
import com.torlazo.fmworldapp.objects.api.City;
import com.torlazo.fmworldapp.objects.api.Frequency;
import com.torlazo.fmworldapp.objects.api.News;
import com.torlazo.fmworldapp.objects.api.NewsDetails;
import com.torlazo.fmworldapp.objects.api.Radio;
import com.torlazo.fmworldapp.objects.api.Region;

import java.util.ArrayList;

import org.json.JSONObject;

public abstract class CallbackApi {
    public void onJson(JSONObject json){}
    public void onJsonArray(JsonArray array){}

    public void onApp(App app){}

    public void onSpotifyUser(String userID){}
    public void onSpotifySearch(JSONObject json){}
    public void onSpotifyPlaylistCreated(String playlistID){}
    public void onSpotifyTrackAdded(String trackID, String playlistID, boolean isAdded){}
    public void onIsTrackInPlaylist(boolean isPresent){}
    public void onPlaylistIdSearch(String ID){}

    /**
     * There are two error forms: a bare message, or a Result that also carries the HTTP status
     * code and the response text.
     */
    public void onError(String errorMessage){}
    public void onError(Result result){}
    public void onRadios(ArrayList<Radio> list){}
    public void onBanner(String bannerSrc, String link){}
    public void onRegions(ArrayList<Region> regionList) {}
    public void onCities(ArrayList<City> cityList){}
    public void onFrequencies(ArrayList<Frequency> frequencyList){}
    public void onNews(ArrayList<News> newsList){}
    public void onNewsDetails(NewsDetails newsDetails){}

    public void onPoll(int pollType){}
    public void onSuccess(){}
    public void onString(String message){}
    public void onPositive(){}
    public void onNegative(){}
}
