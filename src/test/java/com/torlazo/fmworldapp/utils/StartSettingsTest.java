package com.torlazo.fmworldapp.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartSettingsTest {

    @Test
    public void remoteConfigAnswersWithTheAppDefaultsAndLetsTheStartGoOn() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<String> calls = new ArrayList<>();
        FirebaseManager firebase = FirebaseManager.getInstance(activity);
        firebase.RemoteConfigFetchActivate(activity, new FirebaseManager.RemoteConfigCallbacks() {
            @Override
            public void onSuccess() {
                calls.add("success");
            }

            @Override
            public void onError() {
                calls.add("error");
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[success]", calls.toString());
        assertEquals("20", firebase.getConfigParametersString(FirebaseManager.REMOTE_CONFIG_KEYS.news_limit));
        assertTrue(firebase.getConfigParametersBoolean(FirebaseManager.REMOTE_CONFIG_KEYS.hasCategories));
    }

    @Test
    public void theBoschHelperShowsUntilTheUserHasChosen() {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(HelperManager.shouldShowBoschServiceHelper(context));
        HelperManager.setBoschService(context, false);
        assertFalse(HelperManager.shouldShowBoschServiceHelper(context));
        assertFalse(HelperManager.BoschServiceIsActive(context));
        HelperManager.setBoschService(context, true);
        assertTrue(HelperManager.BoschServiceIsActive(context));
    }
}
