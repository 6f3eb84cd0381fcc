// Stand-in for the SuperAwesome SDK (not the real SDK): only what this project calls, no network.
package tv.superawesome.sdk.publisher;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class SABannerAd extends FrameLayout {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private SAInterface listener;
    private boolean testMode = false;
    private int placementId = 0;
    private boolean loaded = false;
    private boolean closed = false;

    public SABannerAd(Context context) {
        super(context);
    }

    public void setListener(SAInterface value) {
        listener = value;
    }

    public void setTestMode(boolean value) {
        testMode = value;
    }

    public void setColorTransparent() {
        setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Fill is faked from the id: a placement whose digits contain 404, such as 4404, gives
     * adEmpty, where the real SDK asks its server.
     */
    public void load(int placementId) {
        closed = false;
        handler.post(() -> {
            if (loaded && this.placementId == placementId) {
                notify(placementId, SAEvent.adAlreadyLoaded);
            } else if (String.valueOf(placementId).contains("404")) {
                loaded = false;
                notify(placementId, SAEvent.adEmpty);
            } else {
                this.placementId = placementId;
                loaded = true;
                notify(placementId, SAEvent.adLoaded);
            }
        });
    }

    public boolean hasAdAvailable() {
        return loaded;
    }

    public void play(Context context) {
        handler.post(() -> {
            if (loaded) {
                notify(placementId, SAEvent.adShown);
            } else {
                notify(placementId, SAEvent.adFailedToShow);
            }
        });
    }

    public void close() {
        closed = true;
        loaded = false;
        handler.removeCallbacksAndMessages(null);
    }

    private void notify(int id, SAEvent event) {
        SAInterface target = listener;
        if (!closed && target != null) target.onEvent(id, event);
    }
}
