/*
 * Stand-in for the ad service's AdRequest (com.google.android.gms.ads), which no registry serves.
 * It only carries the test devices that the caller names; no request leaves the device.
 */
package com.google.android.gms.ads;

import java.util.ArrayList;
import java.util.List;

public class AdRequest {
    /**
     * Never read here; the real request makes these devices receive test ads.
     */
    private final List<String> testDevices;

    private AdRequest(List<String> testDevices) {
        this.testDevices = testDevices;
    }

    public static class Builder {
        private final List<String> testDevices = new ArrayList<>();

        public Builder addTestDevice(String deviceId) {
            testDevices.add(deviceId);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(new ArrayList<>(testDevices));
        }
    }
}
