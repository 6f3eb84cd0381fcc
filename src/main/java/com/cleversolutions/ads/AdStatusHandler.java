package com.cleversolutions.ads;

/**
 * State of one ad source: its network, price and status.
 */
public interface AdStatusHandler {
    String getError();

    String getNetwork();

    String getIdentifier();

    AdType getAdType();

    boolean isAdCached();

    String getStatus();

    void toggleIgnoreMode();

    int getPriceAccuracy();

    double getCpm();

    String getVersionInfo();
}
