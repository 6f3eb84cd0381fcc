/*
 * Base for one network's ad of one type. initManager binds the agent to a type, a logger, a price
 * and a provider, beginRequest starts a load through requestAd, and the subclass reports back
 * through onAdLoaded or onAdFailedToLoad. Load results are applied on the worker thread:
 * currStatus, the cached flag and the message are updated before loadListener hears of it, and
 * timeouts go to the same listener. Display events go to contentListener: shown, click and
 * completion calls run on the caller's thread, while closing and show failures are posted to the
 * worker. Main-thread wrappers turn exceptions from subclass hooks into load failures or logged
 * warnings.
 */
package com.cleversolutions.ads.mediation;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.MainThread;

import com.cleversolutions.ads.AdStatusHandler;
import com.cleversolutions.ads.AdType;
import com.cleversolutions.ads.AdsSettings;
import com.cleversolutions.ads.android.CAS;
import com.cleversolutions.basement.CASHandler;
import com.cleversolutions.internal.AppContext;
import com.cleversolutions.internal.TimeoutConfig;
import com.cleversolutions.internal.display.BaseAd;
import com.cleversolutions.internal.mediation.AgentLogger;
import com.cleversolutions.internal.mediation.LoadListener;
import com.cleversolutions.internal.mediation.MediationUnit;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * One network's ad of one type. The network's callbacks (onAdLoaded, onAdShown...) reach the load
 * listener on the worker thread and the shown ad's listener.
 */
public abstract class MediationAgent extends MediationUnit implements AdStatusHandler {
    public int index = -1;
    /**
     * Every notification reads it into a local first and skips the call when it is null.
     */
    public LoadListener loadListener;
    /**
     * Read once per event into a local, so a change made meanwhile affects only later events; when
     * null, display events are dropped.
     */
    public BaseAd contentListener;
    private AdType adType = AdType.None;
    private AgentLogger logger;
    private MediationInfo info;
    private double cpm = 0.0;
    private int priceAccuracy = 2;
    private String message;
    private boolean adCached = false;

    public void initManager(AdType adType, AgentLogger logger, double cpm, MediationInfo info) {
        this.adType = adType;
        this.logger = logger;
        this.cpm = cpm;
        this.info = info;
        // A cpm below 0 gives accuracy 2, otherwise 1; for example, cpm 0.0 from a bidding unit
        // with no bid gives 1, which BiddingUnit then replaces with its own value.
        priceAccuracy = cpm < 0.0 ? 2 : 1;
    }

    protected AgentLogger getLogger() {
        return logger;
    }

    @Override
    public String getError() {
        // Never null: a missing message reads as empty here, while getMessage returns it as
        // stored.
        return message == null ? "" : message;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public String getNetwork() {
        // Empty until initManager or setMediationInfo supplies a provider.
        return info == null ? "" : info.getNet();
    }

    /**
     * The provider this agent reports as; null keeps the current one.
     */
    public void setMediationInfo(MediationInfo info) {
        if (info != null) this.info = info;
    }

    @Override
    public String getIdentifier() {
        return info == null ? "" : info.getIdentifier();
    }

    @Override
    public AdType getAdType() {
        return adType;
    }

    @Override
    public boolean isAdCached() {
        return adCached;
    }

    @Override
    public String getStatus() {
        // Status 0 splits on the cached flag; 5 and any unlisted code read as Not initialized.
        switch (currStatus) {
            case 0: return adCached ? "Loaded" : "Idle";
            case 1: return "Pending";
            case 2: return "Loading";
            case 3: return "Failed";
            case 4: return "Timeout";
            case 6: return "Ignored";
            default: return "Not initialized";
        }
    }

    /**
     * Takes a pending agent out of the waterfall, or puts an ignored one back.
     */
    @Override
    public void toggleIgnoreMode() {
        // Ignored (6) goes back to 1; any status below 6 except loading (2) becomes ignored, and
        // codes above 6 stay as they are.
        if (currStatus == 6) currStatus = 1;
        else if (currStatus < 6 && currStatus != 2) currStatus = 6;
    }

    @Override
    public int getPriceAccuracy() {
        return priceAccuracy;
    }

    public void setPriceAccuracy(int priceAccuracy) {
        this.priceAccuracy = priceAccuracy;
    }

    @Override
    public double getCpm() {
        return cpm;
    }

    @MainThread
    public boolean isAdReady() {
        // Delegates to isAdCached, so overrides such as the banner agent's rule apply here too.
        return isAdCached();
    }

    public boolean isShowWithoutNetwork() {
        return true;
    }

    public boolean isDemo() {
        // An agent with no provider counts as demo; otherwise the provider decides.
        return info == null || info.isDemo();
    }

    public AdsSettings getAdSettings() {
        return CAS.getSettings();
    }

    public ContextService getContextService() {
        return AppContext.INSTANCE;
    }

    public Context getContext() {
        return getContextService().getContext();
    }

    public Activity findActivity() {
        // Per ContextService, reading the activity throws when no Activity is current, so callers
        // must expect that.
        return getContextService().getActivity();
    }

    @Override
    public void beginRequest() {
        super.beginRequest();
        requestAd();
    }

    /**
     * Starts the network's load; by default on the main thread.
     */
    public void requestAd() {
        requestMainThread();
    }

    public void requestMainThread() {
        // Any exception from the hook, including the default IllegalStateException below, becomes
        // a load failure that waits the load timeout before the next request.
        CASHandler.main(() -> {
            try {
                onRequestMainThread();
            } catch (Throwable e) {
                onAdFailedToLoad(e.toString());
            }
        });
    }

    @MainThread
    public void onRequestMainThread() {
        // Default for subclasses that keep the main-thread requestAd but do not override this; it
        // fails the load through requestMainThread.
        throw new IllegalStateException("Request on main thread is not supported");
    }

    @MainThread
    public abstract void showAd();

    @MainThread
    public void tryShowAd() {
        log("Show ad", true);
        showAd();
    }

    public void disposeAd() {
        // Clears only the cached flag; safeDisposeAd wraps this so that an exception from an
        // override is logged instead of thrown.
        adCached = false;
        log("Disposed", true);
    }

    public void safeDisposeAd() {
        try {
            disposeAd();
        } catch (Throwable e) {
            warning("Dispose failed: " + e);
        }
    }

    public void destroyMainThread(Object target) {
        // Null targets are ignored, and exceptions from the hook are logged as warnings.
        if (target == null) return;
        CASHandler.main(() -> {
            try {
                onDestroyMainThread(target);
            } catch (Throwable e) {
                warning("Destroy failed: " + e);
            }
        });
    }

    @MainThread
    public void onDestroyMainThread(Object target) {
    }

    /**
     * Asks isAdReadyMainThread on the main thread, waiting at most a second from another thread.
     */
    public boolean checkAdReadyMainThread() {
        // On the main thread the hook runs directly; from any other thread it waits up to one
        // second, and a timeout, an interruption or an exception from the hook gives false.
        if (Looper.myLooper() == Looper.getMainLooper()) return isAdReadyMainThread();
        FutureTask<Boolean> task = new FutureTask<>(this::isAdReadyMainThread);
        CASHandler.main(task);
        try {
            return task.get(1, TimeUnit.SECONDS);
        } catch (Throwable e) {
            return false;
        }
    }

    @MainThread
    public boolean isAdReadyMainThread() {
        return isAdCached();
    }

    @Override
    public void onRequestSuccess() {
        // Base status first, then the cached flag is set and the message cleared, so the listener
        // sees a loaded agent.
        super.onRequestSuccess();
        adCached = true;
        message = null;
        LoadListener listener = loadListener;
        if (listener != null) listener.onLoaded(this);
    }

    @Override
    public void onRequestTimeout() {
        super.onRequestTimeout();
        // Sets the message and notifies the listener but leaves the cached flag as it is.
        message = "Request timeout";
        LoadListener listener = loadListener;
        if (listener != null) listener.onFailedToLoad(this);
    }

    public void onAdLoaded() {
        // Posted, so listener code never runs on the network's callback thread, and the state
        // change happens later on the worker.
        CASHandler.post(this::onRequestSuccess);
    }

    public void onAdFailedToLoad(String message) {
        onAdFailedToLoad(message, -1f);
    }

    /**
     * The delay in seconds before the next request: below 0 the load timeout, 0 none.
     */
    public void onAdFailedToLoad(String message, float delay) {
        // The delay is converted before posting: -1 uses the load timeout, 0 means none, and 2.5
        // gives 2500 ms.
        long delayMillis = delay < 0f ? TimeoutConfig.getTimeout() : (long) (delay * 1000f);
        CASHandler.post(() -> {
            this.message = message;
            adCached = false;
            // Exactly the message No Fill passes 3, and any other message passes 0.
            onRequestFailed(delayMillis, "No Fill".equals(message) ? 3 : 0);
            log("Load failed: " + message, true);
            LoadListener listener = loadListener;
            if (listener != null) listener.onFailedToLoad(this);
        });
    }

    public void onAdShown() {
        // Runs on the caller's thread, unlike closing, which is posted to the worker.
        BaseAd listener = contentListener;
        if (listener != null) listener.notifyShown(this);
    }

    public void onAdClicked() {
        BaseAd listener = contentListener;
        if (listener != null) listener.notifyClick(this);
    }

    public void onAdCompleted() {
        BaseAd listener = contentListener;
        if (listener != null) listener.onCompleted(this);
    }

    public void onAdClosed() {
        CASHandler.post(() -> {
            // A closed ad is no longer cached and goes back to status 1.
            adCached = false;
            currStatus = 1;
            BaseAd listener = contentListener;
            if (listener != null) listener.onClosed(this);
        });
    }

    public void showFailed(String error) {
        CASHandler.post(() -> {
            BaseAd listener = contentListener;
            // A show failure passes a 60000 ms delay to the ad.
            if (listener != null) listener.onShowFailed(this, error, 60000L);
        });
    }

    public void log(String message) {
        log(message, false);
    }

    public void log(String message, boolean optional) {
        AgentLogger logger = this.logger;
        // With no logger, log lines are dropped, while warning falls back to the Android log.
        if (logger != null) logger.log("[" + getNetwork() + "] " + message, optional);
    }

    public void warning(String message) {
        AgentLogger logger = this.logger;
        if (logger != null) logger.logMessage("[" + getNetwork() + "] " + message);
        else Log.w("CAS", "[" + getNetwork() + "] " + message);
    }
}
