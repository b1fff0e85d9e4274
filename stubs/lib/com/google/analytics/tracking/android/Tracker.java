/*
 * Stand-in for Google Analytics v3 (an analytics service, not rebuilt): a tracker that sends
 * nothing and keeps the hits it is given.
 */
package com.google.analytics.tracking.android;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Tracker {
    private final String trackingId;
    // what a real tracker would send to the service
    private final List<Map<String, String>> hits = new ArrayList<>();

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public synchronized void send(Map<String, String> hit) {
        hits.add(hit);
    }
}
