/*
 * Closes itself at once, then posts the notification-type report dialog to the UI thread, so it
 * serves only as an entry point.
 */
package com.jalvibex.library;

import android.app.Activity;
import android.os.Bundle;

import com.jalvibex.library.util.ThreadUtils;

public class SendBundleDialogActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();

		ThreadUtils.postToUiThread(new Runnable() {
			@Override
			public void run() {
				Jalvibex.showReportDialog(Jalvibex.ReportType.Notification);
			}
		});
	}
}
