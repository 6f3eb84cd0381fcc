// Stand-in for the Vungle SDK (not the real SDK): only what this project calls, no network.
package com.vungle.warren;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

public class VungleBanner extends View {
    private final String placement;
    private final AdConfig.AdSize adSize;
    private final PlayAdCallback callback;
    private boolean lifeCycleManagementDisabled;
    private boolean rendered;
    private boolean destroyed;

    VungleBanner(Context context, String placement, AdConfig.AdSize adSize, PlayAdCallback callback) {
        super(context);
        this.placement = placement;
        this.adSize = adSize;
        this.callback = callback;
    }

    /**
     * The flag is stored but never read here, while the real SDK stops pausing and resuming the
     * banner on visibility changes when it is set.
     */
    public void disableLifeCycleManagement(boolean disable) {
        lifeCycleManagementDisabled = disable;
    }

    public void setAdVisibility(boolean visible) {
        setVisibility(visible ? VISIBLE : INVISIBLE);
    }

    /**
     * The view stays blank; the stub only reports start and viewed, while the real SDK draws the
     * ad creative in this view.
     */
    public void renderAd() {
        if (rendered || destroyed) {
            return;
        }
        rendered = true;
        Vungle.post(() -> {
            if (callback != null && !destroyed) {
                callback.onAdStart(placement);
                callback.onAdViewed(placement);
            }
        });
    }

    public void destroyAd() {
        if (destroyed) {
            return;
        }
        destroyed = true;
        final boolean wasRendered = rendered;
        Vungle.post(() -> {
            ViewParent parent = getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(this);
            }
            if (callback != null && wasRendered) {
                callback.onAdEnd(placement, true, false);
                callback.onAdEnd(placement);
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        int width = Math.round(adSize.getWidth() * density);
        int height = Math.round(adSize.getHeight() * density);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }
}
