/*
 * Stand-in for the Google Cast framework's com.google.android.gms.cast.framework.CastOptions
 * (play-services-cast-framework 18.1.0; the cast device and Play services are not available here): the receiver
 * application the sender casts to; CastContext discovers the routes of devices able to run it.
 */
package com.google.android.gms.cast.framework;

public class CastOptions {

    private final String receiverApplicationId;

    private CastOptions(String receiverApplicationId) {
        this.receiverApplicationId = receiverApplicationId;
    }

    public String getReceiverApplicationId() {
        return receiverApplicationId;
    }

    public static final class Builder {

        private String receiverApplicationId = "";

        public Builder setReceiverApplicationId(String receiverApplicationId) {
            this.receiverApplicationId = receiverApplicationId;
            return this;
        }

        public CastOptions build() {
            return new CastOptions(receiverApplicationId);
        }
    }
}
