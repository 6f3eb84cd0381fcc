// Stand-in for the AppLovin SDK (not the real SDK): only what this project calls, no network.
package com.applovin.mediation;

public interface MaxAd {
    String getNetworkName();

    double getRevenue();

    String getAdUnitId();

    MaxAdFormat getFormat();
}
