// Stand-in for the AppLovin SDK (not the real SDK): only what this project calls, no network.
package com.applovin.sdk;

import android.content.Context;

/**
 * Keeps every flag only in static fields and ignores each context argument, so a getter gives null
 * until its setter runs and nothing outlives the process, unlike the SDK, which persists these
 * settings.
 */
public final class AppLovinPrivacySettings {
    private static volatile Boolean hasUserConsent;
    private static volatile Boolean doNotSell;
    private static volatile Boolean ageRestrictedUser;

    private AppLovinPrivacySettings() {
    }

    public static void setHasUserConsent(boolean value, Context context) {
        hasUserConsent = value;
    }

    public static Boolean hasUserConsent(Context context) {
        return hasUserConsent;
    }

    public static void setDoNotSell(boolean value, Context context) {
        doNotSell = value;
    }

    public static Boolean isDoNotSell(Context context) {
        return doNotSell;
    }

    public static void setIsAgeRestrictedUser(boolean value, Context context) {
        ageRestrictedUser = value;
    }

    public static Boolean isAgeRestrictedUser(Context context) {
        return ageRestrictedUser;
    }
}
