// Stand-in for the AppLovin SDK (not the real SDK): only what this project calls, no network.
package com.applovin.sdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class AppLovinSdkSettings {
    private boolean muted;
    private boolean verboseLogging;
    private List<String> testDeviceAdvertisingIds = Collections.emptyList();
    private List<String> initializationAdUnitIds = Collections.emptyList();

    public AppLovinSdkSettings(Context context) {
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public boolean isMuted() {
        return muted;
    }

    public void setVerboseLogging(boolean enabled) {
        verboseLogging = enabled;
    }

    public boolean isVerboseLoggingEnabled() {
        return verboseLogging;
    }

    public void setTestDeviceAdvertisingIds(List<String> ids) {
        testDeviceAdvertisingIds = copy(ids);
    }

    public List<String> getTestDeviceAdvertisingIds() {
        return testDeviceAdvertisingIds;
    }

    public void setInitializationAdUnitIds(List<String> ids) {
        initializationAdUnitIds = copy(ids);
    }

    public List<String> getInitializationAdUnitIds() {
        return initializationAdUnitIds;
    }

    private static List<String> copy(List<String> ids) {
        if (ids == null) return Collections.emptyList();
        return Collections.unmodifiableList(new ArrayList<>(ids));
    }
}
