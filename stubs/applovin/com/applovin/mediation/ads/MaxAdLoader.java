// Stand-in for the AppLovin SDK (not the real SDK): only what this project calls, no network.
package com.applovin.mediation.ads;

import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxErrorCode;
import com.applovin.mediation.MaxReward;

/** Shared load logic of the stand-in's MAX ad objects (package-private). */
final class MaxAdLoader {
    // The stand-in's fixed values: demand source and per-impression revenue of a MAX fill.
    static final String NETWORK_NAME = "APPLOVIN_EXCHANGE";
    static final double REVENUE = 0.002;
    // The stand-in's fixed values for a unit id containing "unpriced": a fill with unknown price.
    static final String UNPRICED_NETWORK_NAME = "Vungle";
    static final double UNPRICED_REVENUE = 0.0;
    // The stand-in's fixed reward.
    static final String REWARD_LABEL = "coins";
    static final int REWARD_AMOUNT = 1;
    // The stand-in's own code for showing an ad that is not loaded.
    static final int NOT_READY_CODE = -1;

    interface Callback {
        void onLoaded(MaxAd ad);

        void onFailed(MaxError error);
    }

    private MaxAdLoader() {
    }

    static void post(Runnable action) {
        new Handler(Looper.getMainLooper()).post(action);
    }

    /**
     * Fill depends only on the unit id text and is decided one main-thread turn later, whereas the
     * MAX SDK requests ads from its mediated networks.
     */
    static void load(final String adUnitId, final MaxAdFormat format, final Callback callback) {
        post(() -> {
            if (adUnitId != null && adUnitId.contains("nofill")) {
                callback.onFailed(new Error(MaxErrorCode.NO_FILL, "No Fill"));
            } else {
                callback.onLoaded(newAd(adUnitId, format));
            }
        });
    }

    /**
     * Network name and revenue are fixed per unit id here, whereas a real MaxAd reports the
     * network that won and that impression's revenue.
     */
    static MaxAd newAd(String adUnitId, MaxAdFormat format) {
        boolean unpriced = adUnitId != null && adUnitId.contains("unpriced");
        return new Ad(adUnitId, format,
                unpriced ? UNPRICED_NETWORK_NAME : NETWORK_NAME,
                unpriced ? UNPRICED_REVENUE : REVENUE);
    }

    static MaxError notReady() {
        return new Error(NOT_READY_CODE, "Ad is not ready");
    }

    static MaxReward reward() {
        return new Reward();
    }

    private static final class Ad implements MaxAd {
        private final String adUnitId;
        private final MaxAdFormat format;
        private final String networkName;
        private final double revenue;

        Ad(String adUnitId, MaxAdFormat format, String networkName, double revenue) {
            this.adUnitId = adUnitId;
            this.format = format;
            this.networkName = networkName;
            this.revenue = revenue;
        }

        @Override
        public String getNetworkName() {
            return networkName;
        }

        @Override
        public double getRevenue() {
            return revenue;
        }

        @Override
        public String getAdUnitId() {
            return adUnitId;
        }

        @Override
        public MaxAdFormat getFormat() {
            return format;
        }
    }

    private static final class Error implements MaxError {
        private final int code;
        private final String message;

        Error(int code, String message) {
            this.code = code;
            this.message = message;
        }

        @Override
        public int getCode() {
            return code;
        }

        @Override
        public String getMessage() {
            return message;
        }

        @Override
        public String toString() {
            return "MaxError(code=" + code + ", message=" + message + ")";
        }
    }

    private static final class Reward implements MaxReward {
        @Override
        public String getLabel() {
            return REWARD_LABEL;
        }

        @Override
        public int getAmount() {
            return REWARD_AMOUNT;
        }
    }
}
