// Stand-in for the AppLovin SDK (not the real SDK): only what this project calls, no network.
package com.applovin.sdk;

public interface AppLovinAdClickListener {
    void adClicked(AppLovinAd ad);
}
