// Stand-in for the SuperAwesome SDK (not the real SDK): only what this project calls, no network.
package tv.superawesome.sdk.publisher;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

public final class AwesomeAds {
    private static boolean initialised = false;

    private AwesomeAds() {
    }

    public static void init(Application application, boolean loggingEnabled) {
        new Handler(Looper.getMainLooper()).post(() -> initialised = true);
    }

    public static boolean isInitialised() {
        return initialised;
    }
}
