/*
 * Starts and stops a background service that fetches stream metadata, and relays songs, image URLs
 * and cover bitmaps to listeners on the UI thread. A static Activity must be set through
 * setActivity before start does anything; it is used to start and stop the service, to look up
 * running services and to post callbacks. Each constructor stores the new instance as the static
 * self returned by getSelf. The default listeners only log. Cover images are loaded with Glide
 * into targets kept in a set until their load ends.
 */
package com.torlazo.fmworldapp.metadata;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.Request;
import com.bumptech.glide.request.target.SizeReadyCallback;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;

import java.util.HashSet;
import java.util.Set;

/**
 * Retrieves the metadata from the streams through a background service
 * and passes songs and cover images on to the listeners.
 */
public class MetadataRetriever {
    public static final String TAG = "HBG MetadataRetriever";

    /** Enum for image size */
    public enum ImageSize {
        /**
         * Stored into Data.WITH_IMAGE_SIZE by setDownloadImageQuality.
         */
        SMALL, MEDIUM, LARGE
    }

    /** OnErrorListener (implement if you want) */
    public interface OnErrorListener {
        void onError(String errorMessage);
    }

    /** OnListener that does not have
     * to be implemented if you do not want.
     */
    public interface OnMetadataListener {
        /**
         * Called only when the artist is neither null nor empty.
         */
        void onMetadata(String metadata, String artist, String title, String albumTitle);
        void onMetadataImageUrl(String imageUrlString);
        /**
         * The first argument receives the image URL, not the metadata string.
         */
        void onMetadataImage(String metadata, Bitmap bitmap);
    }

    /**
     * Non-null from start or restartFromService until stop, so stop returns early when this
     * instance has no Intent.
     */
    private Intent intent;
    private String url;
    /**
     * Starts as an empty array.
     */
    private String[] rtlMeta;
    private String radioId;
    private int interval;

    /**
     * Shared by all instances; start returns without doing anything while it is null.
     */
    private static Activity activity;

    private OnMetadataListener onMetadataListener;
    private OnErrorListener onErrorListener;

    /**
     * Overwritten by each constructor, so it always holds the most recently built instance.
     */
    private static MetadataRetriever self;

    public MetadataRetriever(String radioId, String url, int interval){
        this.url = url;
        this.interval = interval;
        this.radioId = radioId;
        this.rtlMeta = new String[0];

        init();
    }

    public MetadataRetriever(String url, int interval){
        // Delegates with an empty radio id.
        this("", url, interval);
    }

    private void init(){
        // The logging defaults let callbacks fire safely before any listener is set.
        onErrorListener = new OnErrorListener() {
            @Override
            public void onError(String errorMessage) {
                Log.e(TAG, "Error: " + errorMessage);
            }
        };

        onMetadataListener = new OnMetadataListener() {
            @Override
            public void onMetadata(String url, String artist, String title, String albumTitle) {
                Log.e(TAG, "Song on" + url + " - " + artist);
            }
            @Override
            public void onMetadataImageUrl(String imageUrl){
                Log.e(TAG, "Image url to download: " + imageUrl);
            }
            @Override
            public void onMetadataImage(String imageUrl, Bitmap image) {
                Log.e(TAG, "Image downlaoded: " + imageUrl);
            }
        };

        MetadataRetriever.self = this;
    }

    public void stop(){
        if(this.intent == null){ return; }

        // The shared backup metadata is cleared before the service is stopped.
        Data.BACKUP_METADATA = "";

        // Set even when the service turns out not to be running.
        BackgroundService.interruptedByLib = true;
        if(isServiceRunning(BackgroundService.class)){
            if(activity != null)
                activity.stopService(this.intent);
        }
        // Clearing the Intent makes further stop calls no-ops until a start creates a new one.
        this.intent = null;
    }

    public void start() {
        if(MetadataRetriever.activity == null){ return; }

        // When the service is already running no new Intent is made, so the field keeps whatever
        // value it had.
        if(!isServiceRunning(BackgroundService.class)){
            this.intent = new Intent(MetadataRetriever.activity, BackgroundService.class);
            // startService returns null when the service cannot be found; this is only logged.
            if(activity.startService(this.intent) == null){
                Log.e(TAG, "Background Service could not be started.");
            }
        }
    }

    /**
     * Unlike start, no running check is made, so a running service receives another start request.
     */
    public void restartFromService() {
        if(activity != null){
            this.intent = new Intent(activity, BackgroundService.class);
            activity.startService(this.intent);
        }
    }

    public static void setActivity(Activity act){
        MetadataRetriever.activity = act;
    }

    public static Activity getActivity(){
        return MetadataRetriever.activity;
    }

    //setter of the url
    public void setUrl(String url){
        // A repeated URL is reported to the error listener but start is still called; if the
        // service is running, start then does nothing.
        if(this.url.equals(url)){
            onErrorListener.onError("URL is the same as before");
        } else {
            // Stops only when this instance holds an Intent or the service is running, so the
            // restart below uses the new URL.
            if(this.intent != null || isServiceRunning(BackgroundService.class)){
                stop();
            }
        }
        this.url = url;
        start();
    }

    public String getRadioId(){
        return this.radioId;
    }

    //getter/setter of the rtlMeta
    public void setRtlMeta(String[] rtlMeta){ this.rtlMeta = rtlMeta; }
    public String[] getRtlMeta(){ return this.rtlMeta; }

    //getter of the url
    public String getUrl(){
        return this.url;
    }

    //getter of the interval
    public int getInterval(){
        return this.interval;
    }

    public void setDownloadImage(boolean bool){
        Data.WITH_IMAGE = bool;
    }

    public void setDirectLinkDownload(boolean bool){
        Data.DIRECT_LINK_DOWNLOAD = bool;
    }

    public void setDownloadImageQuality(ImageSize imageSize){
        Data.WITH_IMAGE_SIZE = imageSize;
    }

    /**
     * Passes the same URL as both the image URL and the metadata argument.
     */
    public void downloadCoverFromUrl(String url){
        onMetadataImageUrl(url, url);
    }


    //setter of the interval (only taken over while the service is running)
    public void setInterval(int interval){
        // The new value is kept only while an Intent is held or the service runs; otherwise the
        // call changes nothing and reports nothing.
        if(this.interval == interval){
            onErrorListener.onError("Interval is the same as before");
        } else {
            if(this.intent != null || isServiceRunning(BackgroundService.class)){
                this.interval = interval;
            }
        }
    }

    public static MetadataRetriever getSelf(){
        return MetadataRetriever.self;
    }

    //Set OnMetadata Listener
    public void setOnMetadataListener(OnMetadataListener onMetadataListener) {
        this.onMetadataListener = onMetadataListener;
    }

    //Set OnError Listener
    public void setOnErrorListener(OnErrorListener onErrorListener) {
        this.onErrorListener = onErrorListener;
    }

    //Check if service is running
    public boolean isServiceRunning(Class<?> serviceClass) {
        // Matches by fully qualified class name against every running service on the device.
        ActivityManager manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        if(manager == null){ return false; }
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stops the service first, then reports the message.
     */
    public void onError(String message){
        stop();
        onErrorListener.onError(message);
    }

    public void onMetadata(final String url, final String artist, final String title, final String albumTitle){
        // A null or empty artist produces no callback at all.
        if(artist == null){
            return;
        }

        if(artist.equals("")){
            return;
        }

        // The listener always runs on the UI thread of the stored Activity.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onMetadataListener.onMetadata(url, artist, title, albumTitle);
            }
        });
    }

    public void onMetadataImageUrl(final String imageUrlString, final String metadata){
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run() {
                onMetadataListener.onMetadataImageUrl(imageUrlString);
                // The URL callback above always fires; the bitmap download happens only when
                // Data.WITH_IMAGE is on.
                if(Data.WITH_IMAGE) {
                    BitmapTarget target = new BitmapTarget(metadata, imageUrlString);
                    // The set holds a strong reference to the target until its load succeeds or
                    // fails.
                    protectedFromGarbageCollectorTargets.add(target);
                    Glide.with(activity)
                            .asBitmap()
                            .load(imageUrlString)
                            .into(target);
                }
            }
        });
    }

    // Keeps the targets referenced until Glide has finished loading
    final Set<Target> protectedFromGarbageCollectorTargets = new HashSet<>();
    /**
     * Minimal Glide target that forwards the loaded bitmap and removes itself from the set on
     * success or failure.
     */
    class BitmapTarget implements Target<Bitmap> {
        String metadata = "";
        String urlImage = "";

        BitmapTarget(String metadata, String urlImage){
            this.metadata = metadata;
            this.urlImage = urlImage;
        }

        @Override public void onLoadStarted(Drawable placeholder) {  }
        @Override public void onLoadFailed(Drawable errorDrawable) {
            protectedFromGarbageCollectorTargets.remove(this);
        }
        @Override public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
            onMetadataListener.onMetadataImage(urlImage, bitmap);
            protectedFromGarbageCollectorTargets.remove(this);
        }
        @Override public void onLoadCleared(Drawable placeholder) { }
        /**
         * SIZE_ORIGINAL asks Glide to decode the image without resizing.
         */
        @Override public void getSize(SizeReadyCallback cb) { cb.onSizeReady(SIZE_ORIGINAL, SIZE_ORIGINAL); }
        @Override public void setRequest(Request request) { }
        /**
         * setRequest discards the request and this returns null, so no request is kept on the
         * target.
         */
        @Override public Request getRequest() { return null; }
        @Override public void removeCallback(SizeReadyCallback cb) { }
        @Override public void onStart() { }
        @Override public void onStop() { }
        @Override public void onDestroy() { }
    }
}
