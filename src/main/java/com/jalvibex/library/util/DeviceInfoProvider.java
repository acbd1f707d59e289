/*
 * Reads storage, memory, connectivity and display state from Android system services and StatFs,
 * taking a fresh reading on each call with nothing cached. Sizes go from bytes to whole megabytes
 * by integer division, so anything under 1 MB reads as 0, and storage queries also return 0 when
 * StatFs throws. Display values come from the default display's real metrics.
 */
package com.jalvibex.library.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.StatFs;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.io.File;

/**
 * Device state that the traces, the touches and the video read.
 */
public class DeviceInfoProvider {

    /**
     * Bytes per megabyte (1,048,576); dividing by it rounds down, so 1,572,864 bytes gives 1.
     */
    private static final long MB = 1024 * 1024;

    public enum NetworkStatus {
        NotReachable,
        ReachableViaWiFi,
        ReachableViaWWAN
    }

    public long getExternalStorageFreeSizeMb() {
        return getFreeSizeMb(Environment.getExternalStorageDirectory());
    }

    public long getExternalStorageSizeMb() {
        try {
            return new StatFs(Environment.getExternalStorageDirectory().getPath()).getTotalBytes() / MB;
        } catch (RuntimeException e) {
            return 0;
        }
    }

    public long getInternalStorageFreeSizeMb() {
        return getFreeSizeMb(Environment.getDataDirectory());
    }

    public long getFreeMemoryMb(Context context) {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memoryInfo);
        return memoryInfo.availMem / MB;
    }

    @SuppressWarnings("deprecation")
    public NetworkStatus getNetworkStatus(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing manager and a missing active network both count as not reachable.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return NetworkStatus.NotReachable;
        }
        // Any connected network that is not Wi-Fi, such as mobile or Ethernet, is reported as
        // WWAN.
        return info.getType() == ConnectivityManager.TYPE_WIFI ? NetworkStatus.ReachableViaWiFi : NetworkStatus.ReachableViaWWAN;
    }

    public DisplayMetrics getDisplayMetrics(Context context) {
        // getRealMetrics fills in the full physical size, including the areas under the system
        // bars.
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(metrics);
        return metrics;
    }

    /**
     * Rotation of the default display in degrees: 0, 90, 180 or 270.
     */
    public int getRotationAngle(Context context) {
        // getRotation returns Surface.ROTATION_0 to ROTATION_270, which are 0 to 3, so
        // ROTATION_270 (3) becomes 270.
        return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation() * 90;
    }

    /**
     * Pixels per dp; touches and video frames are in dp.
     */
    public float getNormalizedDisplayDensity(Activity activity) {
        return getDisplayMetrics(activity).density;
    }

    /**
     * Screen size in dp, rounded down to even numbers as encoders need.
     */
    public SizeCompat getNormalizedDpSize(Context context) {
        DisplayMetrics metrics = getDisplayMetrics(context);
        // For example, 1080 px at density 2.625 gives 411.43, which rounds to 411.
        int width = Math.round(metrics.widthPixels / metrics.density);
        int height = Math.round(metrics.heightPixels / metrics.density);
        // Clearing the low bit drops odd values by one: 411 becomes 410, and a height of 1920 px
        // at 2.625 (731) becomes 730.
        return new SizeCompat(width & ~1, height & ~1);
    }

    private static long getFreeSizeMb(File path) {
        try {
            return new StatFs(path.getPath()).getAvailableBytes() / MB;
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
