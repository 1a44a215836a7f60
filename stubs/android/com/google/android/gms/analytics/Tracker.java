// Stand-in for play-services-analytics' Tracker (impl artifacts not served): hits are logged under
// the tag GAv4 instead of being sent.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class Tracker {

    private final String trackingId;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new TreeMap<String, String>(params);
        if (trackingId != null) {
            hit.put("&tid", trackingId);
        }
        Log.i(GoogleAnalytics.TAG, "Hit kept on device: " + hit);
    }
}
