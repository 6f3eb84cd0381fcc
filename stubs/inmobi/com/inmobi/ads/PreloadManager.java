// Stand-in for the InMobi SDK (not the real SDK): only what this project calls, no network.
package com.inmobi.ads;

public interface PreloadManager {
    void preload();

    void load();
}
