/*
 * Persists the library's own state in the app's default SharedPreferences: the app id, the last
 * reporter email, a send-bundle dialog flag, the time of going to background, the current
 * generation number, a list of generations waiting to be sent, the server session and the current
 * video info. Each public accessor maps one item to a fixed key and goes through a small private
 * helper. Objects are stored as JSON strings built with the Gson instance from JalvibexEnvironment.
 * Every write is committed before the put method returns.
 */
package com.jalvibex.library.resourcestore;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.jalvibex.library.JalvibexEnvironment;
import com.jalvibex.library.R;
import com.jalvibex.library.data.CompositeVideoInfo;
import com.jalvibex.library.data.GenerationInfo;
import com.jalvibex.library.serverapi.data.CreateSessionResponse;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * Wrapper on shared preferences. Scope of the responsibility is
 * different preferences which library needs for its working.
 */
@SuppressWarnings("WeakerAccess")
public class JalvibexPreferences {

    private static final String KEY_APP_ID = "jalviBex:appId";
    private static final String KEY_GO_TO_BACKGROUND_TIMESTAMP = "jalviBex:goToBackgroundTimestamp";
    private static final String KEY_IS_SEND_BUNDLE_DIALOG_SHOWN = "jalviBex:isSendBundleDialogShown";
    private static final String KEY_GENERATION_INFOS_TO_SEND = "jalviBex:generationsToSend";
    private static final String KEY_CURRENT_GENERATION = "jalviBex:currentGeneration";
    private static final String KEY_SERVER_SESSION = "jalviBex:session";
    private static final String KEY_CURRENT_VIDEO_INFO = "jalviBex:currentVideoInfo";
    /**
     * The anonymous TypeToken subclass keeps the generic element type, so the stored list is read
     * back as ArrayList<GenerationInfo> rather than a list of untyped maps.
     */
    private static final Type sGenerationInfosType = new TypeToken<ArrayList<GenerationInfo>>() {}.getType();

    private SharedPreferences mPreferences;
    private Context mApplicationContext;

    /**
     * The preferences come from the given context, but only its application context is kept, and
     * that is used to resolve the email key from resources.
     */
    public JalvibexPreferences(Context context) {
        mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        mApplicationContext = context.getApplicationContext();
    }

    public String getAppId() {
        return getString(KEY_APP_ID);
    }

    public void putAppId(String appId) {
        putString(KEY_APP_ID, appId);
    }

    /**
     * The email key is read from a string resource on each call instead of being held as a
     * constant.
     */
    public void putLastEmail(String email) {
        putString(mApplicationContext.getString(R.string.jalvibex_reporter_email_key), email);
    }

    public String getLastEmail() {
        return getString(mApplicationContext.getString(R.string.jalvibex_reporter_email_key));
    }

    public void putIsSendBundleDialogShown(boolean value) {
        putBoolean(KEY_IS_SEND_BUNDLE_DIALOG_SHOWN, value);
    }

    public boolean getIsSendBundleDialogShown(boolean def) {
        return getBoolean(KEY_IS_SEND_BUNDLE_DIALOG_SHOWN, def);
    }

    public void putGoToBackgroundTimestamp(long timestamp) {
        putLong(KEY_GO_TO_BACKGROUND_TIMESTAMP, timestamp);
    }

    public void removeGoToBackgroundTimestamp() {
        remove(KEY_GO_TO_BACKGROUND_TIMESTAMP);
    }

    /**
     * Returns null when no timestamp is stored, for example after removeGoToBackgroundTimestamp,
     * so callers can tell absence apart from a stored 0.
     */
    public Long getGoToBackgroundTimestamp() {
        return getNullableLong(KEY_GO_TO_BACKGROUND_TIMESTAMP);
    }

    public void putGenerationInfosToSend(ArrayList<GenerationInfo> generationInfos) {
        putObject(KEY_GENERATION_INFOS_TO_SEND, generationInfos, sGenerationInfosType);
    }

    /**
     * Returns null when nothing was stored or when a null list was put, because putObject removes
     * the key for null.
     */
    public ArrayList<GenerationInfo> getGenerationInfosToSend() {
        return getObject(KEY_GENERATION_INFOS_TO_SEND, sGenerationInfosType);
    }

    public void putCurrentGeneration(int generation) {
        putInt(KEY_CURRENT_GENERATION, generation);
    }

    /**
     * Returns 0 when no generation has been stored yet.
     */
    public int getCurrentGeneration() {
        return getInt(KEY_CURRENT_GENERATION);
    }

    /**
     * Uses the overload without a Type, so Gson serialises by the object's runtime class.
     */
    public void putServerSession(CreateSessionResponse serverSession) {
        putObject(KEY_SERVER_SESSION, serverSession);
    }

    public CreateSessionResponse getServerSession() {
        return getObject(KEY_SERVER_SESSION, CreateSessionResponse.class);
    }

    public void putCurrentVideoInfo(CompositeVideoInfo videoInfo) {
        putObject(KEY_CURRENT_VIDEO_INFO, videoInfo, CompositeVideoInfo.class);
    }

    public CompositeVideoInfo getCurrentVideoInfo() {
        return getObject(KEY_CURRENT_VIDEO_INFO, CompositeVideoInfo.class);
    }

    private boolean getBoolean(String key, boolean defValue) {
        return mPreferences.getBoolean(key, defValue);
    }

    private void putBoolean(String key, boolean value) {
        mPreferences.edit().putBoolean(key, value).commit();
    }

    /**
     * contains() is checked first because getLong alone would turn a missing key into 0L.
     */
    private Long getNullableLong(String key) {
        return mPreferences.contains(key) ? getLong(key) : null;
    }

    private long getLong(String key) {
        return mPreferences.getLong(key, 0L);
    }

    private void putLong(String key, long value) {
        mPreferences.edit().putLong(key, value).commit();
    }

    private int getInt(String key) {
        return mPreferences.getInt(key, 0);
    }

    private void putInt(String key, int value) {
        mPreferences.edit().putInt(key, value).commit();
    }

    /**
     * A null object removes the key instead of storing a JSON null, so a later getObject returns
     * null.
     */
    @SuppressWarnings("unchecked")
    private <T> void putObject(String key, T object) {
        Gson gson = JalvibexEnvironment.getInstance().getGson();
        if (object == null) {
            remove(key);
        }
        else {
            putString(key, gson.toJson(object));
        }
    }

    /**
     * Returns null when the key is absent; otherwise it deserialises with the given Type, so the
     * caller's T must match what was stored under that key.
     */
    @SuppressWarnings("unchecked")
    private <T> T getObject(String key, Type type) {
        Gson gson = JalvibexEnvironment.getInstance().getGson();
        String json = getString(key);
        if (json == null) {
            return null;
        }
        return gson.<T>fromJson(json, type);
    }

    /**
     * Works like the two-argument putObject, but passes the Type to Gson so that generic
     * collections keep their element type in the JSON.
     */
    @SuppressWarnings("unchecked")
    private <T> void putObject(String key, T object, Type type) {
        Gson gson = JalvibexEnvironment.getInstance().getGson();
        if (object == null) {
            remove(key);
        }
        else {
            putString(key, gson.toJson(object, type));
        }
    }

    /**
     * commit() writes synchronously on the calling thread, so the value is persisted before the
     * public put method returns.
     */
    private void putString(String key, String value) {
        mPreferences.edit().putString(key, value).commit();
    }

    /**
     * Null is the default for a missing key, and getObject relies on it to detect absence.
     */
    private String getString(String key) {
        return mPreferences.getString(key, null);
    }

    private void remove(String key) {
        mPreferences.edit().remove(key).commit();
    }
}
