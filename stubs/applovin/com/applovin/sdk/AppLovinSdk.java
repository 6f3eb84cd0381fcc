// Stand-in for the AppLovin SDK (not the real SDK): only what this project calls, no network.
package com.applovin.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public final class AppLovinSdk {
    public static final String VERSION = "11.0.0";

    public interface SdkInitializationListener {
        void onSdkInitialized(AppLovinSdkConfiguration config);
    }

    private static final Map<String, AppLovinSdk> INSTANCES = new HashMap<>();

    private final String sdkKey;
    private final AppLovinAdService adService = new AppLovinAdService();
    private AppLovinSdkSettings settings;
    private String mediationProvider;
    private String userIdentifier;
    private volatile boolean initialized;

    private AppLovinSdk(String sdkKey, AppLovinSdkSettings settings) {
        this.sdkKey = sdkKey;
        this.settings = settings;
    }

    public static AppLovinSdk getInstance(String sdkKey, AppLovinSdkSettings settings, Context context) {
        AppLovinSdkSettings actual = settings != null ? settings : new AppLovinSdkSettings(context);
        synchronized (INSTANCES) {
            AppLovinSdk sdk = INSTANCES.get(sdkKey);
            if (sdk == null) {
                sdk = new AppLovinSdk(sdkKey, actual);
                INSTANCES.put(sdkKey, sdk);
            } else {
                sdk.settings = actual;
            }
            return sdk;
        }
    }

    public String getSdkKey() {
        return sdkKey;
    }

    public void setMediationProvider(String provider) {
        mediationProvider = provider;
    }

    public String getMediationProvider() {
        return mediationProvider;
    }

    public void setUserIdentifier(String userIdentifier) {
        this.userIdentifier = userIdentifier;
    }

    public String getUserIdentifier() {
        return userIdentifier;
    }

    /**
     * Marks the SDK initialized one main-thread turn later and passes a blank configuration, where
     * the AppLovin SDK first contacts its servers.
     */
    public void initializeSdk(final SdkInitializationListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            initialized = true;
            if (listener != null) {
                listener.onSdkInitialized(new AppLovinSdkConfiguration());
            }
        });
    }

    public boolean isInitialized() {
        return initialized;
    }

    public AppLovinSdkSettings getSettings() {
        return settings;
    }

    public AppLovinAdService getAdService() {
        return adService;
    }
}
