// Stand-in for the ad service's request (com.google.android.gms.ads.AdRequest): the ad SDK is not
// served here. A request carries nothing; AdView answers every one with "no ad".
package com.google.android.gms.ads;

public final class AdRequest {

    /** The error code that AdView reports: the service had no ad to show. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static final class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
