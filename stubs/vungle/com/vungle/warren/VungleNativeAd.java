// Stand-in for the Vungle SDK (not the real SDK): only what this project calls, no network.
package com.vungle.warren;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

public class VungleNativeAd {
    private final String placement;
    private final PlayAdCallback callback;
    private final View view;
    private boolean started;
    private boolean finished;

    VungleNativeAd(Context context, String placement, AdConfig.AdSize adSize, PlayAdCallback callback) {
        this.placement = placement;
        this.callback = callback;
        // ContentView only sizes itself and draws nothing, whereas the real SDK fills the native
        // view with the ad creative.
        this.view = new ContentView(context, adSize);
    }

    // Always the same view; the first call starts the ad.
    public View renderNativeView() {
        if (!started && !finished) {
            started = true;
            Vungle.post(() -> {
                if (callback != null && !finished) {
                    callback.onAdStart(placement);
                    callback.onAdViewed(placement);
                }
            });
        }
        return view;
    }

    public void setAdVisibility(boolean visible) {
        view.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * The stub removes the view and reports the end, with completed equal to whether rendering
     * started; nothing is shown or torn down beyond that.
     */
    public void finishDisplayingAd() {
        if (finished) {
            return;
        }
        finished = true;
        Vungle.post(() -> {
            ViewParent parent = view.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(view);
            }
            if (callback != null) {
                callback.onAdEnd(placement, started, false);
                callback.onAdEnd(placement);
            }
        });
    }

    private static final class ContentView extends View {
        private final AdConfig.AdSize adSize;

        ContentView(Context context, AdConfig.AdSize adSize) {
            super(context);
            this.adSize = adSize;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            if (adSize.getWidth() <= 0 || adSize.getHeight() <= 0) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
            float density = getResources().getDisplayMetrics().density;
            int width = Math.round(adSize.getWidth() * density);
            int height = Math.round(adSize.getHeight() * density);
            setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
        }
    }
}
