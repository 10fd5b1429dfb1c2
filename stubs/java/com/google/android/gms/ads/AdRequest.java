/*
 * Stand-in for Google Mobile Ads' AdRequest and its Builder, with the load error codes.
 */
package com.google.android.gms.ads;

public class AdRequest {

    public static final int ERROR_CODE_INTERNAL_ERROR = 0;
    public static final int ERROR_CODE_NETWORK_ERROR = 2;
    public static final int ERROR_CODE_NO_FILL = 3;

    /** Error domain of the loads this stand-in answers. */
    static final String ERROR_DOMAIN = "com.google.android.gms.ads";

    AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
