// Stand-in for the Unity Ads SDK (not the real SDK): only what this project calls, no network.
package com.unity3d.services.banners;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class BannerView extends View {
    public interface IListener {
        void onBannerLoaded(BannerView bannerView);

        void onBannerClick(BannerView bannerView);

        void onBannerFailedToLoad(BannerView bannerView, BannerErrorInfo errorInfo);

        void onBannerLeftApplication(BannerView bannerView);
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final String placementId;
    private IListener listener;
    private boolean destroyed;

    public BannerView(Activity activity, String placementId, UnityBannerSize size) {
        super(activity);
        this.placementId = placementId;
    }

    public void setListener(IListener listener) {
        this.listener = listener;
    }

    public IListener getListener() {
        return listener;
    }

    public String getPlacementId() {
        return placementId;
    }

    /**
     * Fill is faked: an id containing nofill gives NO_FILL and any other non-empty id loads at
     * once with nothing drawn, where the real banner fetches and renders an ad.
     */
    public void load() {
        main.post(() -> {
            IListener target = listener;
            if (destroyed || target == null) return;
            if (placementId == null || placementId.isEmpty()) {
                target.onBannerFailedToLoad(this,
                        new BannerErrorInfo("Placement ID cannot be null or empty", BannerErrorCode.NATIVE_ERROR));
            } else if (placementId.contains("nofill")) {
                target.onBannerFailedToLoad(this,
                        new BannerErrorInfo("No fill for placement " + placementId, BannerErrorCode.NO_FILL));
            } else {
                target.onBannerLoaded(this);
            }
        });
    }

    public void destroy() {
        destroyed = true;
        listener = null;
        main.removeCallbacksAndMessages(null);
    }
}
