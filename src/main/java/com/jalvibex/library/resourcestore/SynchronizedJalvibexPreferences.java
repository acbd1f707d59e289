/*
 * Subclass of JalvibexPreferences whose overridden puts for the dialog flag, background timestamp,
 * server session, video info, generation number and pending generations are synchronized on the
 * instance, so concurrent writers of these keys take turns. Each override only delegates to the
 * superclass. Getters, putAppId and putLastEmail are inherited unchanged and take no lock.
 */
package com.jalvibex.library.resourcestore;

import android.content.Context;

import com.jalvibex.library.data.CompositeVideoInfo;
import com.jalvibex.library.data.GenerationInfo;
import com.jalvibex.library.serverapi.data.CreateSessionResponse;

import java.util.ArrayList;

/**
 * Synchronized version of {@link JalvibexPreferences}.
 */
@SuppressWarnings("WeakerAccess")
public class SynchronizedJalvibexPreferences extends JalvibexPreferences {

    public SynchronizedJalvibexPreferences(Context context) {
        super(context);
    }

    /**
     * The lock is this object, so these writes are also serialised with any other code that
     * synchronises on the same preferences instance.
     */
    @Override
    public synchronized void putIsSendBundleDialogShown(boolean value) {
        super.putIsSendBundleDialogShown(value);
    }

    @Override
    public synchronized void putGoToBackgroundTimestamp(long timestamp) {
        super.putGoToBackgroundTimestamp(timestamp);
    }

    @Override
    public synchronized void removeGoToBackgroundTimestamp() {
        super.removeGoToBackgroundTimestamp();
    }

    @Override
    public synchronized void putServerSession(CreateSessionResponse serverSession) {
        super.putServerSession(serverSession);
    }

    @Override
    public synchronized void putCurrentVideoInfo(CompositeVideoInfo videoInfo) {
        super.putCurrentVideoInfo(videoInfo);
    }

    @Override
    public synchronized void putCurrentGeneration(int generation) {
        super.putCurrentGeneration(generation);
    }

    @Override
    public synchronized void putGenerationInfosToSend(ArrayList<GenerationInfo> generationInfos) {
        super.putGenerationInfosToSend(generationInfos);
    }

}
