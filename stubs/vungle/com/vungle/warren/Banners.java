// Stand-in for the Vungle SDK (not the real SDK): only what this project calls, no network.
package com.vungle.warren;

import android.content.Context;

public final class Banners {
    private Banners() {
    }

    /**
     * The stub ignores adMarkup and the banner size in config, while the real SDK uses them when
     * it requests the banner.
     */
    public static void loadBanner(String placement, String adMarkup, BannerAdConfig config,
                                  LoadAdCallback callback) {
        Vungle.load(placement, callback);
    }

    public static VungleBanner getBanner(String placement, String adMarkup, BannerAdConfig config,
                                         PlayAdCallback callback) {
        Context context = Vungle.takeLoaded(placement);
        if (context == null) {
            return null;
        }
        AdConfig.AdSize size = config != null && config.getAdSize() != null
                ? config.getAdSize() : AdConfig.AdSize.BANNER;
        return new VungleBanner(context, placement, size, callback);
    }
}
