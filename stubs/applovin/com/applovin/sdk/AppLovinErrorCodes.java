// Stand-in for the AppLovin SDK (not the real SDK): only what this project calls, no network.
package com.applovin.sdk;

public final class AppLovinErrorCodes {
    public static final int NO_FILL = 204;
    public static final int FETCH_AD_TIMEOUT = -1001;
    public static final int NO_NETWORK = -1009;

    private AppLovinErrorCodes() {
    }
}
