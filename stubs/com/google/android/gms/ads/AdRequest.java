// Stand-in for Google's Mobile Ads SDK AdRequest: only what MainActivity calls. No ad is fetched.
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
