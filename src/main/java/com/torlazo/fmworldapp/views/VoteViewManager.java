/*
 * Shows a rating prompt controlled by a boolean in a private preferences file. Once the flag is
 * true, show returns false without a dialog. Otherwise it builds a non-cancelable dialog: the
 * positive button opens the store page and stores true, the negative button stores false so a
 * later show can prompt again. Each choice also notifies the context when it implements
 * VoteManagerListener. Errors while building the dialog are swallowed and reported as false.
 */
package com.torlazo.fmworldapp.views;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.List;

import com.torlazo.fmworldapp.R;
import com.torlazo.fmworldapp.listeners.VoteManagerListener;

public class VoteViewManager {

    AlertDialog voteDialog;
    Context context;
    /**
     * Set only when the context implements the interface; otherwise setStatus skips the
     * notification.
     */
    VoteManagerListener callback;

    private SharedPreferences.Editor editor;
    final String prefParameter = "dontshowagain";
    final String prefFile = "vote_file_pref";

    public VoteViewManager(Context context) {
        this.context = context;

        if (context instanceof VoteManagerListener)
            callback = (VoteManagerListener) context;
    }

    public boolean show() {
        boolean status = false;
        try {

            final SharedPreferences prefs = context.getSharedPreferences(prefFile, Context.MODE_PRIVATE);
            // The default false means a fresh install always gets the prompt.
            if (prefs.getBoolean(prefParameter, false)) {
                return status;
            } else {
                // With setCancelable(false), back or an outside tap cannot close the dialog; only
                // the two buttons can.
                voteDialog = new AlertDialog.Builder(context)
                        .setTitle(context.getString(R.string.rating_title))
                        .setMessage(context.getString(R.string.rating_message))
                        .setCancelable(false)
                        .setPositiveButton("vota ora", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                openAppRating(context);
                                dialog.dismiss();
                                setStatus(true, prefs);
                            }
                        })
                        .setNegativeButton("pi\u00f9 tardi", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                setStatus(false, prefs);
                            }
                        })
                        .show();
                // Reached only if building and showing did not throw, so true means a dialog is on
                // screen.
                status = true;
            }
        } catch (Exception e) {
            //ignore!!
        }

        return status;
    }

    public boolean dismiss() {
        boolean status = false;
        try {
            // Null when show never built a dialog; the reference is kept after a button closes it,
            // so this can still return true.
            if (voteDialog != null) {
                voteDialog.dismiss();
                status = true;
            }
        } catch (Exception e) {
            //ignore
        }

        return status;
    }

    // Open the store page for rating, preferring the Play Store app
    private void openAppRating(Context context) {
        Uri marketUri = Uri.parse("market://details?id=" + context.getPackageName());
        Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);

        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> resInfo = pm.queryIntentActivities(marketIntent, 0);
        boolean inPlayStoreInstalled = false;
        // The first activity owned by the Play Store app is launched directly and the loop stops
        // there.
        for (ResolveInfo ri : resInfo) {
            if (ri.activityInfo.applicationInfo.packageName.equals("com.android.vending")) {
                inPlayStoreInstalled = true;
            }

            if (inPlayStoreInstalled) {
                ActivityInfo activityInfo = ri.activityInfo;
                ComponentName comp = new ComponentName(
                        activityInfo.applicationInfo.packageName,
                        activityInfo.name);
                // NEW_TASK allows starting from a context that is not an Activity; setComponent
                // skips any app chooser.
                marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                marketIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                marketIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                marketIntent.setComponent(comp);
                context.startActivity(marketIntent);
                break;
            }
        }

        // Without the Play Store app, the web page for the same package id opens instead.
        if (!inPlayStoreInstalled) {
            Intent intent = new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id="
                            + context.getPackageName()));
            context.startActivity(intent);
        }
    }

    // Store Rate Status
    private void setStatus(boolean storeStatus, SharedPreferences prefs) {
        editor = prefs.edit();
        if (editor != null) {
            editor.putBoolean(prefParameter, storeStatus);
            // commit writes synchronously, so the flag is stored before the listener hears of it.
            editor.commit();
        }

        if (callback != null)
            callback.onChangeActiveStatus(!storeStatus);
    }


}
