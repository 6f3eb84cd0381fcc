// Stand-in for the SuperAwesome SDK (not the real SDK): only what this project calls, no network.
package tv.superawesome.sdk.publisher;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

public final class SAInterstitialAd {
    private static final Set<Integer> loaded = new HashSet<>();
    private static SAInterface listener;
    private static boolean testMode = false;

    private SAInterstitialAd() {
    }

    public static void setListener(SAInterface value) {
        listener = value;
    }

    public static void setTestMode(boolean value) {
        testMode = value;
    }

    public static void load(int placementId, Context context) {
        post(() -> {
            if (loaded.contains(placementId)) {
                notify(placementId, SAEvent.adAlreadyLoaded);
            } else if (String.valueOf(placementId).contains("404")) {
                notify(placementId, SAEvent.adEmpty);
            } else {
                loaded.add(placementId);
                notify(placementId, SAEvent.adLoaded);
            }
        });
    }

    public static boolean hasAdAvailable(int placementId) {
        return loaded.contains(placementId);
    }

    /**
     * No screen opens here: a loaded ad posts adShown then adClosed at once, while the real SDK
     * shows a full-screen ad and sends adClosed when the user closes it.
     */
    public static void play(int placementId, Context context) {
        boolean available = loaded.remove(placementId);
        post(() -> {
            if (!available) {
                notify(placementId, SAEvent.adFailedToShow);
            } else {
                notify(placementId, SAEvent.adShown);
                notify(placementId, SAEvent.adClosed);
            }
        });
    }

    private static void post(Runnable action) {
        new Handler(Looper.getMainLooper()).post(action);
    }

    private static void notify(int placementId, SAEvent event) {
        SAInterface target = listener;
        if (target != null) target.onEvent(placementId, event);
    }
}
