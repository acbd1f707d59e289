/*
 * Drives the settings page: its switches, its external links, and the bundle, language and theme
 * choices, with the values stored in the app's SharedPreferences. openSettings starts the main
 * screen and waits until the settings page is laid out. choose searches a dialog's view tree for a
 * selector cell by its visible name. The language and theme changes restart the app, which is
 * observed as a started launcher activity.
 */
package com.torlazo.fmworldapp.pages;

import static com.torlazo.fmworldapp.ui.AppFlow.press;
import static com.torlazo.fmworldapp.ui.AppFlow.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torlazo.fmworldapp.R;
import com.torlazo.fmworldapp.manager.DataManager;
import com.torlazo.fmworldapp.ui.AppFlow;
import com.torlazo.fmworldapp.ui.LauncherActivity;
import com.torlazo.fmworldapp.ui.MainActivity;
import com.torlazo.fmworldapp.views.CustomDialogCell;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class PageSettingsTest {

    private static SharedPreferences settings(Context context) {
        // The preferences file name comes from a string resource, so the test reads the same file
        // the app writes.
        return context.getSharedPreferences(context.getString(R.string.SETTINGS_FILE_NAME), Context.MODE_PRIVATE);
    }

    /** Taps the selector cell with this name in the latest dialog. */
    private static boolean choose(View view, String name) {
        // Searches the tree depth first. A CustomDialogCell whose language_name label matches is
        // clicked, and its performClick result is returned.
        if (view instanceof CustomDialogCell
                && name.equals(((TextView) view.findViewById(R.id.language_name)).getText().toString()))
            return view.performClick();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (choose(((ViewGroup) view).getChildAt(i), name)) return true;
        return false;
    }

    private static MainActivity openSettings() throws Exception {
        MainActivity main = AppFlow.startMain();
        main.findViewById(R.id.nav_2).performClick();
        // The settings page loads asynchronously, so the test waits until switch_2 exists.
        assertTrue(waitFor(() -> main.findViewById(R.id.switch_2) != null));
        return main;
    }

    @Test
    public void switchesAreStoredUnderTheirKeysAndLinksOpenTheirPages() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity main = openSettings();
        main.findViewById(R.id.switch_2).performClick();               // autoplay
        main.findViewById(R.id.switch_5).performClick();               // cast
        assertTrue(settings(app).getBoolean("auto_play_player", false));
        assertTrue(settings(app).getBoolean("google_cast", false));
        main.findViewById(R.id.switch_2).performClick();
        // Toggling the autoplay switch a second time must store false. The default of true here
        // makes a missing key fail the check.
        assertFalse(settings(app).getBoolean("auto_play_player", true));

        main.findViewById(R.id.switch_1).performClick();               // notifications: the system's app settings
        // The notifications switch stores nothing; it opens the system's settings screen for this
        // app.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

        main.findViewById(R.id.link_add_radio).performClick();
        Intent link = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://www.radio-app.example/aggiungi-la-tua-radio/", link.getDataString());
    }

    @Test
    public void bundleLanguageAndDarkThemeAreChosenFromTheSettingsPage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Locale locale = Locale.getDefault();
        try {
            chooseBundleLanguageAndTheme(app, openSettings());
        } finally {
            Locale.setDefault(locale);                                 // the language choice sets the JVM's default
        }
    }

    private static void chooseBundleLanguageAndTheme(Application app, MainActivity main) throws Exception {
        main.findViewById(R.id.bundle_setup).performClick();
        assertTrue(choose(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "International"));
        // Choosing "International" must make its bundle the current one, identified by its token.
        assertEquals("4e9d0b6f-int", DataManager.getInstance().getCurrentBundle().getToken());

        main.findViewById(R.id.language_setup).performClick();
        assertTrue(choose(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "English"));
        assertTrue(press("OK"));                                       // the app restarts in English
        assertTrue(waitFor(() -> "en".equals(main.getLanguage())));
        // English is the language with id 2 in DataManager.
        assertEquals(2, DataManager.getInstance().getCurrentLanguage().getId());
        // The restart shows up as a started intent in the launcher category.
        assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_LAUNCHER));

        main.findViewById(R.id.switch_4).performClick();               // dark theme
        assertTrue(press("OK"));
        // A one-element array lets the lambda store the started intent, because a lambda can only
        // capture effectively final locals.
        Intent[] restart = new Intent[1];
        assertTrue(waitFor(() -> (restart[0] = shadowOf(app).getNextStartedActivity()) != null));
        assertEquals(LauncherActivity.class.getName(), restart[0].getComponent().getClassName());
        assertTrue(settings(app).getBoolean("dark_theme", false));
        AppFlow.startMain();
        // A fresh main screen must read the stored dark_theme setting back as active.
        assertTrue(DataManager.getInstance().isDarkThemeActive());
    }
}
