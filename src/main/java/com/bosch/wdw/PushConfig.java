package com.bosch.wdw;

import java.net.URI;

/**
 * Configuration of the push server the device registers with: its URL and the variant's credentials.
 */
public final class PushConfig {

    private final URI pushServerURL;
    private final String variantID;
    private final String variantSecret;

    public PushConfig(URI pushServerURL, String variantID, String variantSecret) {
        this.pushServerURL = pushServerURL;
        this.variantID = variantID;
        this.variantSecret = variantSecret;
    }

    public URI getPushServerURL() {
        return pushServerURL;
    }

    public String getVariantID() {
        return variantID;
    }

    public String getVariantSecret() {
        return variantSecret;
    }
}
