package com.google.android.gms.ads.doubleclick;

/**
 * Stand-in for the ad service's request (an ad service is not rebuilt here): it carries nothing.
 */
public final class PublisherAdRequest {

    private PublisherAdRequest() {
    }

    public static final class Builder {
        public PublisherAdRequest build() {
            return new PublisherAdRequest();
        }
    }
}
