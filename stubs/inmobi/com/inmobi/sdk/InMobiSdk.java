// Stand-in for the InMobi SDK (not the real SDK): only what this project calls, no network.
package com.inmobi.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

public final class InMobiSdk {
    // The stand-in's fixed version string.
    private static final String VERSION = "10.7.7";

    public static final String IM_GDPR_CONSENT_AVAILABLE = "gdpr_consent_available";
    public static final String IM_GDPR_CONSENT_IAB = "gdpr_consent";

    public enum LogLevel { NONE, ERROR, DEBUG }

    private static volatile boolean initialized;
    private static volatile LogLevel logLevel = LogLevel.NONE;

    private InMobiSdk() {
    }

    public static void init(Context context, String accountId, JSONObject consent,
                            SdkInitializationListener listener) {
        final Error error = (accountId == null || accountId.isEmpty())
                ? new Error("Account id cannot be empty") : null;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (error == null) initialized = true;
            if (listener != null) listener.onInitializationComplete(error);
        });
    }

    public static boolean isSDKInitialized() {
        return initialized;
    }

    public static String getVersion() {
        return VERSION;
    }

    /**
     * The level is only stored here and changes no output, unlike the real SDK, where it sets how
     * much the SDK logs.
     */
    public static void setLogLevel(LogLevel level) {
        logLevel = level;
    }
}
