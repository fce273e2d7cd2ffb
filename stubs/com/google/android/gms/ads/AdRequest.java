// Stand-in for Google Mobile Ads' AdRequest and its Builder (play-services-ads), which are not rebuilt.
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
