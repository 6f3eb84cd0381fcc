// Stand-in for the Vungle SDK (not the real SDK): only what this project calls, no network.
package com.vungle.warren;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.vungle.warren.error.VungleException;

import java.util.HashSet;
import java.util.Set;

public final class Vungle {
    // The stand-in's fixed creative id, reported at the start of every play.
    private static final String CREATIVE_ID = "stand-in-creative-1";

    private static final Object LOCK = new Object();
    // Placements with a loaded ad waiting to be played or taken, and placements with a load in flight.
    private static final Set<String> LOADED = new HashSet<>();
    private static final Set<String> LOADING = new HashSet<>();
    private static boolean initialized;
    private static Context appContext;

    private Vungle() {
    }

    public static void init(String appId, Context context, InitCallback callback) {
        if (appId == null || appId.isEmpty() || context == null) {
            // The real SDK contacts its server here; this stub only records the context and
            // reports success, and never calls onAutoCacheAdAvailable.
            post(() -> {
                if (callback != null) {
                    callback.onError(new VungleException(VungleException.CONFIGURATION_ERROR));
                }
            });
            return;
        }
        Context app = context.getApplicationContext();
        synchronized (LOCK) {
            appContext = app != null ? app : context;
            initialized = true;
        }
        post(() -> {
            if (callback != null) {
                callback.onSuccess();
            }
        });
    }

    public static boolean isInitialized() {
        synchronized (LOCK) {
            return initialized;
        }
    }

    public static boolean canPlayAd(String placement, String adMarkup) {
        synchronized (LOCK) {
            return initialized && placement != null && LOADED.contains(placement);
        }
    }

    public static void loadAd(String placement, String adMarkup, AdConfig config, LoadAdCallback callback) {
        load(placement, callback);
    }

    public static void playAd(String placement, String adMarkup, AdConfig config, PlayAdCallback callback) {
        final int error;
        synchronized (LOCK) {
            if (!initialized) {
                error = VungleException.VUNGLE_NOT_INTIALIZED;
            } else if (placement == null || placement.isEmpty()) {
                error = VungleException.PLACEMENT_NOT_FOUND;
            } else if (!LOADED.remove(placement)) {
                error = VungleException.AD_UNABLE_TO_PLAY;
            } else {
                error = 0;
            }
        }
        if (error != 0) {
            post(() -> {
                if (callback != null) {
                    callback.onError(placement, new VungleException(error));
                }
            });
            return;
        }
        // Reward is decided by the placement name here, while the real SDK takes it from the
        // served ad.
        final boolean rewarded = !placement.contains("noreward");
        // The real SDK opens a full-screen ad activity; this stub shows nothing and fires the
        // whole start-to-end callback sequence in one main-thread post.
        post(() -> {
            if (callback == null) {
                return;
            }
            callback.creativeId(CREATIVE_ID);
            callback.onAdStart(placement);
            callback.onAdViewed(placement);
            if (rewarded) {
                callback.onAdRewarded(placement);
            }
            callback.onAdEnd(placement, rewarded, false);
            callback.onAdEnd(placement);
        });
    }

    public static VungleNativeAd getNativeAd(String placement, String adMarkup, AdConfig config,
                                             PlayAdCallback callback) {
        Context context = takeLoaded(placement);
        if (context == null) {
            return null;
        }
        AdConfig.AdSize size = config != null && config.getAdSize() != null
                ? config.getAdSize() : AdConfig.AdSize.VUNGLE_MREC;
        return new VungleNativeAd(context, placement, size, callback);
    }

    // Shared by loadAd and Banners.loadBanner.
    static void load(String placement, LoadAdCallback callback) {
        final int error;
        synchronized (LOCK) {
            if (!initialized) {
                error = VungleException.VUNGLE_NOT_INTIALIZED;
            } else if (placement == null || placement.isEmpty()) {
                error = VungleException.PLACEMENT_NOT_FOUND;
            } else if (LOADING.contains(placement)) {
                error = VungleException.OPERATION_ONGOING;
            } else {
                LOADING.add(placement);
                error = 0;
            }
        }
        if (error != 0) {
            post(() -> {
                if (callback != null) {
                    callback.onError(placement, new VungleException(error));
                }
            });
            return;
        }
        post(() -> {
            // Fill is decided by the placement name containing "nofill", while the real SDK asks
            // its ad server and reports no serve only when nothing comes back.
            boolean filled = !placement.contains("nofill");
            synchronized (LOCK) {
                LOADING.remove(placement);
                if (filled) {
                    LOADED.add(placement);
                }
            }
            if (callback == null) {
                return;
            }
            if (filled) {
                callback.onAdLoad(placement);
            } else {
                callback.onError(placement, new VungleException(VungleException.NO_SERVE));
            }
        });
    }

    // Consumes the loaded ad of a placement; returns the init context, or null when nothing is loaded.
    static Context takeLoaded(String placement) {
        synchronized (LOCK) {
            if (!initialized || placement == null || !LOADED.remove(placement)) {
                return null;
            }
            return appContext;
        }
    }

    static void post(Runnable action) {
        new Handler(Looper.getMainLooper()).post(action);
    }
}
