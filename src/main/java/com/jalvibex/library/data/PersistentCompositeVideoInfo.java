package com.jalvibex.library.data;

import com.jalvibex.library.resourcestore.JalvibexPreferences;

import java.util.Map;
import java.util.Set;

/**
 * The current generation's fragments, written to the preferences on every change so they outlive the process.
 */
public class PersistentCompositeVideoInfo {

    private final JalvibexPreferences mPreferences;
    private final CompositeVideoInfo mInfo;

    public PersistentCompositeVideoInfo(JalvibexPreferences preferences) {
        mPreferences = preferences;
        CompositeVideoInfo stored = preferences.getCurrentVideoInfo();
        mInfo = stored != null ? stored : new CompositeVideoInfo();
    }

    public synchronized Set<Map.Entry<String, VideoInfoItem>> getEntries() {
        return mInfo.Items.entrySet();
    }

    public synchronized VideoInfoItem get(String path) {
        return mInfo.Items.get(path);
    }

    public synchronized void put(String path, VideoInfoItem item) {
        mInfo.Items.put(path, item);
        mPreferences.putCurrentVideoInfo(mInfo);
    }

    public synchronized void remove(String path) {
        if (mInfo.Items.remove(path) != null) {
            mPreferences.putCurrentVideoInfo(mInfo);
        }
    }

    /**
     * Hands the fragments over to a bundle with the given id and starts an empty list for the next generation.
     */
    public synchronized CompositeVideoInfo takeForBundle(String bundleId) {
        CompositeVideoInfo taken = new CompositeVideoInfo();
        taken.BundleId = bundleId;
        taken.Items.putAll(mInfo.Items);
        mInfo.Items.clear();
        mPreferences.putCurrentVideoInfo(mInfo);
        return taken;
    }
}
