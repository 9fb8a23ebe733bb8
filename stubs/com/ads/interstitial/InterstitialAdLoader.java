// Stand-in for the interstitial ad loader, an ad service that is not served here.
// There is no ad network: load() shows nothing and logs the ad unit id.
package com.ads.interstitial;

import android.content.Context;
import android.util.Log;

public class InterstitialAdLoader {

    private String adUnitId;

    public static InterstitialAdLoader with(Context context) {
        return new InterstitialAdLoader();
    }

    public InterstitialAdLoader setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
        return this;
    }

    public InterstitialAdLoader setAutoShow(boolean autoShow) {
        return this;
    }

    public void load() {
        Log.i("InterstitialAdLoader", "no ad network, not loaded: " + adUnitId);
    }
}
