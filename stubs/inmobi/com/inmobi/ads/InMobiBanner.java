// Stand-in for the InMobi SDK (not the real SDK): only what this project calls, no network.
package com.inmobi.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.inmobi.ads.listeners.BannerAdEventListener;

import java.util.Map;

public class InMobiBanner extends View {
    public enum AnimationType { ANIMATION_OFF, ROTATE_HORIZONTAL_AXIS, ANIMATION_ALPHA }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final long placementId;
    private BannerAdEventListener listener;
    private Map<String, String> extras;
    private boolean autoRefresh = true;
    private AnimationType animationType = AnimationType.ROTATE_HORIZONTAL_AXIS;
    private boolean fetched;
    private boolean destroyed;

    private final PreloadManager preloadManager = new PreloadManager() {
        @Override
        public void preload() {
            main.post(() -> {
                if (destroyed) return;
                if (isNoFill()) {
                    fetched = false;
                    if (listener != null) listener.onAdFetchFailed(InMobiBanner.this,
                            new InMobiAdRequestStatus(InMobiAdRequestStatus.StatusCode.NO_FILL));
                } else {
                    fetched = true;
                    if (listener != null) listener.onAdFetchSuccessful(InMobiBanner.this, new AdMetaInfo());
                }
            });
        }

        @Override
        public void load() {
            main.post(() -> {
                if (destroyed) return;
                if (fetched) {
                    fetched = false;
                    if (listener != null) listener.onAdLoadSucceeded(InMobiBanner.this, new AdMetaInfo());
                } else if (listener != null) {
                    listener.onAdLoadFailed(InMobiBanner.this,
                            new InMobiAdRequestStatus(InMobiAdRequestStatus.StatusCode.REQUEST_INVALID));
                }
            });
        }
    };

    public InMobiBanner(Context context, long placementId) {
        super(context);
        this.placementId = placementId;
    }

    /**
     * No fill is faked from the placement id: any id whose digits contain 404, such as 14045,
     * always fails, where the real SDK gets fill from its server.
     */
    private boolean isNoFill() {
        return Long.toString(placementId).contains("404");
    }

    /**
     * Auto-refresh and animation type are only stored here and the banner never refreshes, unlike
     * the real banner, which refreshes itself while auto-refresh is on.
     */
    public void setEnableAutoRefresh(boolean enabled) {
        autoRefresh = enabled;
    }

    public void setAnimationType(AnimationType type) {
        animationType = type;
    }

    public void setListener(BannerAdEventListener listener) {
        this.listener = listener;
    }

    public void setExtras(Map<String, String> extras) {
        this.extras = extras;
    }

    public Map<String, String> getExtras() {
        return extras;
    }

    public void load(Context context) {
        load();
    }

    public void load() {
        main.post(() -> {
            if (destroyed || listener == null) return;
            if (isNoFill()) {
                listener.onAdLoadFailed(this,
                        new InMobiAdRequestStatus(InMobiAdRequestStatus.StatusCode.NO_FILL));
            } else {
                listener.onAdLoadSucceeded(this, new AdMetaInfo());
            }
        });
    }

    public PreloadManager getPreloadManager() {
        return preloadManager;
    }

    public void destroy() {
        destroyed = true;
        fetched = false;
        listener = null;
    }
}
