/*
 * Stand-in for com.thefinestartist:finestwebview (not served by the registry): Builder(activity).show(url) opens
 * FinestWebViewActivity on the page (the activity must be in the manifest, as with the library).
 */
package com.thefinestartist.finestwebview;

import android.app.Activity;
import android.content.Intent;

public class FinestWebView {

    static final String EXTRA_URL = "com.thefinestartist.finestwebview.URL";

    public static class Builder {
        private final Activity mActivity;

        public Builder(Activity activity) {
            mActivity = activity;
        }

        public void show(String url) {
            Intent intent = new Intent(mActivity, FinestWebViewActivity.class);
            intent.putExtra(EXTRA_URL, url);
            mActivity.startActivity(intent);
        }

        public void show(int urlRes) {
            show(mActivity.getString(urlRes));
        }
    }
}
