/*
 * Static helpers with no shared state other than the "device_pref" preferences file. The radio
 * list helpers treat two radios as equal when their ids are equal. The UI helpers build dialogs,
 * gradients, status-bar padding and share choosers. The image share stores the bitmap in
 * MediaStore first and falls back to a text-only share when that fails.
 */
package com.torlazo.fmworldapp.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.torlazo.fmworldapp.R;
import com.torlazo.fmworldapp.objects.api.Radio;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Random;
import java.util.UUID;

/** Small helpers shared by the screens and the services. */
public class CoolFunctions {

    /**
     * Preferences file and key that hold the installation id from getIdUserDevice.
     */
    private static final String DEVICE_PREFS = "device_pref";
    private static final String DEVICE_ID = "id_user_device";

    /** Radios are the same when their ids are. */
    public static boolean containsValue(ArrayList<Radio> list, Radio radio) {
        // Items whose id is null never match, even when the radio's id is also null.
        for (Radio item : list)
            if (item.getId() != null && item.getId().equals(radio.getId()))
                return true;
        return false;
    }

    public static void removeValue(ArrayList<Radio> list, Radio radio) {
        // Walks backwards so a removal does not shift items still to be checked, and removes every
        // match, not just the first.
        for (int i = list.size() - 1; i >= 0; i--)
            if (list.get(i).getId() != null && list.get(i).getId().equals(radio.getId()))
                list.remove(i);
    }

    /** True when the app runs on a car screen (Android Auto). */
    public static boolean isCarUiMode(Context context) {
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        // A missing UiModeManager counts as not being in car mode.
        return uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_CAR;
    }

    /** An id of this installation, made once and kept in the app's preferences. */
    public static String getIdUserDevice(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(DEVICE_PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(DEVICE_ID, null);
        // The UUID is made only on the first call; apply writes to disk later, but later reads
        // already see the new value.
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(DEVICE_ID, id).apply();
        }
        return id;
    }

    /** A gradient between the app's two gradient colours, at a random angle. */
    public static GradientDrawable randomColorBackround(Context context) {
        GradientDrawable.Orientation[] orientations = GradientDrawable.Orientation.values();
        // Picks one of the Orientation values at random, with the start and end colours always in
        // the same order.
        return new GradientDrawable(orientations[new Random().nextInt(orientations.length)],
                new int[]{ContextCompat.getColor(context, R.color.color_start_gradientbg),
                        ContextCompat.getColor(context, R.color.color_end_gradientbg)});
    }

    /** Text of a file in the app's assets, or null. */
    public static String readFile(Context context, String fileName) {
        StringBuilder text = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(context.getAssets().open(fileName), StandardCharsets.UTF_8))) {
            String line;
            // Every line gets '\n', so a file without a final newline gains one and "\r\n" endings
            // become "\n"; an empty file gives "".
            while ((line = reader.readLine()) != null)
                text.append(line).append('\n');
        } catch (IOException e) {
            LOG.error("CoolFunctions", "readFile " + fileName + ": " + e.getMessage());
            return null;
        }
        return text.toString();
    }

    public static int getStatusBarHeight(Context context) {
        // Looks up the platform's own "status_bar_height" dimension by name and returns 0 if it
        // does not exist.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resourceId > 0 ? context.getResources().getDimensionPixelSize(resourceId) : 0;
    }

    /** Moves the view's content below the status bar. */
    public static void setStatusBarPadding(View view) {
        // Only the top padding changes, and it is set rather than added, so repeated calls do not
        // stack.
        view.setPadding(view.getPaddingLeft(), getStatusBarHeight(view.getContext()), view.getPaddingRight(),
                view.getPaddingBottom());
    }

    /** Height of the screen in pixels. */
    public static int getDimensionOfScreenH(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.heightPixels;
    }

    public static void showMessage(Activity activity, String title, String message) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    public static void share(Activity activity, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share_intent_title)));
    }

    public static void share(Activity activity, Bitmap image, String text) {
        // Each call adds a new image titled "cover" to the shared image store; the returned
        // content URI string is what gets shared.
        String path = MediaStore.Images.Media.insertImage(activity.getContentResolver(), image, "cover", null);
        // If the image cannot be stored, the same text is shared without it.
        if (path == null) {
            share(activity, text);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(path));
        intent.putExtra(Intent.EXTRA_TEXT, text);
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share_intent_title)));
    }
}
