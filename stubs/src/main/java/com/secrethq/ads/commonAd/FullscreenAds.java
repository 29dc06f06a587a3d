/*
 * Stand-in for the outside ad network that shows fullscreen ads, which no registry serves. It
 * shows no ad: it logs each fullscreen ad asked for and counts them.
 */
package com.secrethq.ads.commonAd;

import android.app.Activity;
import android.util.Log;

public class FullscreenAds {

    private static int requestCount = 0;

    public static synchronized void showFullscreenAd(Activity activity) {
        requestCount++;
        Log.i("FullscreenAds", "fullscreen ad asked for by " + activity.getLocalClassName()
                + " (" + requestCount + " so far)");
    }

    public static synchronized int getRequestCount() {
        return requestCount;
    }
}
