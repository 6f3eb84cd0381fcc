// Stand-in for the AppLovin SDK (not the real SDK): only what this project calls, no network.
package com.applovin.mediation;

public final class MaxErrorCode {
    public static final int NO_FILL = 204;

    private MaxErrorCode() {
    }
}
