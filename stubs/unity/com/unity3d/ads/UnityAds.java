// Stand-in for the Unity Ads SDK (not the real SDK): only what this project calls, no network.
package com.unity3d.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.unity3d.services.core.properties.SdkProperties;

import java.util.HashSet;
import java.util.Set;

public final class UnityAds {
    public enum UnityAdsInitializationError { INTERNAL_ERROR, INVALID_ARGUMENT, AD_BLOCKER_DETECTED }

    public enum UnityAdsLoadError { INITIALIZE_FAILED, INTERNAL_ERROR, INVALID_ARGUMENT, NO_FILL, TIMEOUT }

    public enum UnityAdsShowError {
        NOT_INITIALIZED, NOT_READY, VIDEO_PLAYER_ERROR, INVALID_ARGUMENT, NO_CONNECTION, ALREADY_SHOWING, INTERNAL_ERROR
    }

    public enum UnityAdsShowCompletionState { SKIPPED, COMPLETED }

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final Set<String> LOADED = new HashSet<>();
    private static boolean initialized;

    private UnityAds() {
    }

    public static void initialize(Context context, String gameId, boolean testMode,
                                  IUnityAdsInitializationListener listener) {
        MAIN.post(() -> {
            if (gameId == null || gameId.isEmpty()) {
                if (listener != null) {
                    listener.onInitializationFailed(UnityAdsInitializationError.INVALID_ARGUMENT,
                            "Unity Ads SDK failed to initialize due to empty game ID");
                }
                return;
            }
            initialized = true;
            if (listener != null) listener.onInitializationComplete();
        });
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static String getVersion() {
        return SdkProperties.getVersionName();
    }

    /**
     * Fill is faked from the id: a placement containing nofill, such as video_nofill, fails with
     * NO_FILL and any other non-empty id loads, where the real SDK gets fill from its servers.
     */
    public static void load(String placementId, IUnityAdsLoadListener listener) {
        MAIN.post(() -> {
            if (placementId == null || placementId.isEmpty()) {
                if (listener != null) {
                    listener.onUnityAdsFailedToLoad(placementId, UnityAdsLoadError.INVALID_ARGUMENT,
                            "Placement ID cannot be null or empty");
                }
                return;
            }
            if (placementId.contains("nofill")) {
                synchronized (LOADED) {
                    LOADED.remove(placementId);
                }
                if (listener != null) {
                    listener.onUnityAdsFailedToLoad(placementId, UnityAdsLoadError.NO_FILL,
                            "No fill for placement " + placementId);
                }
                return;
            }
            synchronized (LOADED) {
                LOADED.add(placementId);
            }
            if (listener != null) listener.onUnityAdsAdLoaded(placementId);
        });
    }

    /**
     * Nothing plays here and initialization is not checked: a loaded placement reports start and
     * completion at once, SKIPPED if its id contains noreward, else COMPLETED, while the real SDK
     * shows the ad in the activity and reports completion when it closes.
     */
    public static void show(Activity activity, String placementId, IUnityAdsShowListener listener) {
        MAIN.post(() -> {
            boolean ready;
            synchronized (LOADED) {
                ready = placementId != null && LOADED.remove(placementId);
            }
            if (!ready) {
                if (listener != null) {
                    listener.onUnityAdsShowFailure(placementId, UnityAdsShowError.NOT_READY,
                            "Placement " + placementId + " is not ready");
                }
                return;
            }
            if (listener == null) return;
            listener.onUnityAdsShowStart(placementId);
            listener.onUnityAdsShowComplete(placementId, placementId.contains("noreward")
                    ? UnityAdsShowCompletionState.SKIPPED
                    : UnityAdsShowCompletionState.COMPLETED);
        });
    }
}
