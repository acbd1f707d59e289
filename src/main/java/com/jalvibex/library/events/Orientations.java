/*
 * Maps the screen's current rotation and size to one of five orientation codes whose integer
 * values go into orientation events. Callers use fromAngle to classify a display, then getIntValue
 * to get the number that is stored.
 */
package com.jalvibex.library.events;

import com.jalvibex.library.util.SizeCompat;

/**
 *
 * Enum, representing device orientation
 *
 */

public enum Orientations {

    UIDeviceOrientationUnknown(0),
    UIDeviceOrientationPortrait(1),
    UIDeviceOrientationPortraitUpsideDown(2),
    UIDeviceOrientationLandscapeLeft(3),
    UIDeviceOrientationLandscapeRight(4);

    private final int mIntValue;

    Orientations(final int intValue) {

        mIntValue = intValue;
    }

    public int getIntValue() {

        return mIntValue;
    }

    /**
     * A display counts as landscape only when it is strictly wider than it is tall, so a square
     * display is treated as portrait. Rotations 0 and 90 give LandscapeLeft or Portrait, 180 and
     * 270 give LandscapeRight or PortraitUpsideDown, and any other value gives Unknown. For
     * example, 1080x1920 at 0 gives Portrait (1), and 1920x1080 at 270 gives LandscapeRight (4).
     */
    public static Orientations fromAngle(final SizeCompat displaySize, final int rotation) {

        final boolean isLandscape = displaySize.getWidth() > displaySize.getHeight();
        if (rotation == 0) {
            return isLandscape ? UIDeviceOrientationLandscapeLeft : UIDeviceOrientationPortrait;
        }
        else if (rotation == 90) {
            return isLandscape ? UIDeviceOrientationLandscapeLeft : UIDeviceOrientationPortrait;
        }
        else if (rotation == 180) {
            return isLandscape ? UIDeviceOrientationLandscapeRight : UIDeviceOrientationPortraitUpsideDown;
        }
        else if (rotation == 270) {
            return isLandscape ? UIDeviceOrientationLandscapeRight : UIDeviceOrientationPortraitUpsideDown;
        }
        else {
            return UIDeviceOrientationUnknown;
        }

    }

}
