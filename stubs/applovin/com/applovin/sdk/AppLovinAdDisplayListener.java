// Stand-in for the AppLovin SDK (not the real SDK): only what this project calls, no network.
package com.applovin.sdk;

public interface AppLovinAdDisplayListener {
    void adDisplayed(AppLovinAd ad);

    void adHidden(AppLovinAd ad);
}
