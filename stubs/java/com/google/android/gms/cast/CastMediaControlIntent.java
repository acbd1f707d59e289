/*
 * Stand-in for the Google Cast framework's com.google.android.gms.cast.CastMediaControlIntent (play-services-cast
 * 18.1.0; the cast device and Play services are not available here): the media route control category that marks
 * the routes of cast devices able to run a receiver application.
 */
package com.google.android.gms.cast;

public final class CastMediaControlIntent {

    public static final String DEFAULT_MEDIA_RECEIVER_APPLICATION_ID = "CC1AD845";

    private static final String CATEGORY_CAST = "com.google.android.gms.cast.CATEGORY_CAST";

    private CastMediaControlIntent() {
    }

    public static String categoryForCast(String applicationId) {
        if (applicationId == null) {
            throw new IllegalArgumentException("applicationId cannot be null");
        }
        return CATEGORY_CAST + "/" + applicationId.toUpperCase();
    }
}
