// Stand-in for the InMobi SDK (not the real SDK): only what this project calls, no network.
package com.inmobi.sdk;

public interface SdkInitializationListener {
    void onInitializationComplete(Error error);
}
