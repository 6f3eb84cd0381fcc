/*
 * Base for one network's bidder: subclasses implement bid and report through setBid plus
 * onRequestSuccess, or through one of the onBidRequestFailed overloads. Each report goes to the
 * BiddingManager held weakly in manager, and is dropped silently when that manager is gone. A
 * received bid stays stored until resetBid; setExpiredDelay starts a 30-minute validity window
 * that isExpired checks. Ad content is loaded by a MediationAgent: initAgentOnBidRequest stores
 * and configures it, and setSelfLoadListenerFor makes this unit its load listener, so a successful
 * agent load becomes a bid success.
 */
package com.cleversolutions.ads.bidding;

import android.content.Context;
import android.os.SystemClock;

import com.cleversolutions.ads.AdType;
import com.cleversolutions.ads.AdsSettings;
import com.cleversolutions.ads.mediation.MediationAgent;
import com.cleversolutions.ads.mediation.MediationBannerAgent;
import com.cleversolutions.ads.mediation.MediationInfo;
import com.cleversolutions.internal.AdsSettingsData;
import com.cleversolutions.internal.AppContext;
import com.cleversolutions.internal.bidding.BiddingManager;
import com.cleversolutions.internal.mediation.AgentLogger;
import com.cleversolutions.internal.mediation.BannerManager;
import com.cleversolutions.internal.mediation.BidController;
import com.cleversolutions.internal.mediation.LoadListener;
import com.cleversolutions.internal.mediation.MediationUnit;

import java.lang.ref.WeakReference;

/**
 * One network's bid for an ad type (1 banner, 2 interstitial, 4 rewarded). A bid answers through
 * setBid and onRequestSuccess, or onBidRequestFailed; the agent then loads the ad content.
 */
public abstract class BiddingUnit extends MediationUnit implements LoadListener {
    /**
     * How long a received bid stays valid.
     */
    private static final long BID_LIFETIME = 30 * 60 * 1000L;

    private final int type;
    private final MediationInfo data;
    public final boolean callBidFromIOThread;
    /**
     * Starts empty, and every call to the manager checks for null, so until a manager is set
     * results are only recorded on this unit.
     */
    public WeakReference<BiddingManager> manager = new WeakReference<>(null);
    private MediationAgent agent;
    private BidResponse bid;
    private double lastPrice = 0.0;
    private int priceAccuracy = 0;
    /**
     * 0 means no validity window has been started, and isExpired then stays false.
     */
    private long expiresAt = 0L;

    public BiddingUnit(int type, MediationInfo data, boolean callBidFromIOThread) {
        this.type = type;
        this.data = data;
        this.callBidFromIOThread = callBidFromIOThread;
    }

    public int getType() {
        return type;
    }

    public MediationInfo getData() {
        return data;
    }

    public String getNetwork() {
        return data.getNet();
    }

    public String getDemandSource() {
        return getNetwork();
    }

    public MediationAgent getAgent() {
        return agent;
    }

    public void setAgent(MediationAgent agent) {
        this.agent = agent;
    }

    public BidResponse getBid() {
        return bid;
    }

    public void setBid(BidResponse bid) {
        this.bid = bid;
        // Needs a non-null bid, since its cpm is read at once; clearing goes through resetBid,
        // which leaves lastPrice untouched.
        lastPrice = bid.getCpm();
    }

    public double getCpm() {
        // 0 without a bid, so an agent set up before any bid arrives gets a zero price.
        return bid == null ? 0.0 : bid.getCpm();
    }

    /**
     * The price of the last bid received, kept after the bid is reset.
     */
    public double getLastPrice() {
        return lastPrice;
    }

    public int getPriceAccuracy() {
        return priceAccuracy;
    }

    public void setPriceAccuracy(int priceAccuracy) {
        this.priceAccuracy = priceAccuracy;
    }

    public boolean isAdCached() {
        // Needs both status 0 and a stored bid; resetBid sets status 1, so setBid alone does not
        // make the unit cached again.
        return currStatus == 0 && bid != null;
    }

    public void setExpiredDelay() {
        // Uses elapsed realtime, so changes to the wall clock do not matter; for example, called
        // at 1,000 ms the bid expires once the clock passes 1,801,000 ms.
        expiresAt = SystemClock.elapsedRealtime() + BID_LIFETIME;
    }

    public boolean isExpired() {
        // Expired only once the clock is strictly past expiresAt; a unit that never started its
        // window, or was reset, never expires.
        return expiresAt > 0L && SystemClock.elapsedRealtime() > expiresAt;
    }

    public void resetBid() {
        // lastPrice is kept; status 1 is the value MediationAgent reports as Pending.
        bid = null;
        expiresAt = 0L;
        currStatus = 1;
    }

    /**
     * Asks the network for a bid above the floor; testMode is 1 in test mode.
     */
    public abstract void bid(Context context, int testMode, AdsSettings settings, String floor);

    /**
     * The agent that loads the winning bid's content.
     */
    public abstract MediationAgent initAgent();

    public void initAgent(MediationAgent agent, AgentLogger logger) {
        // Uses the manager as the agent's logger and the current bid cpm as its price, or 0 with
        // no bid; this unit's priceAccuracy then replaces the accuracy that initManager derived
        // from the cpm.
        agent.initManager(toAdType(type), logger, getCpm(), data);
        agent.setPriceAccuracy(priceAccuracy);
    }

    /**
     * A banner agent takes the size of the banners its controller loads, as in the waterfall.
     */
    protected void initAgentOnBidRequest(MediationAgent agent) {
        this.agent = agent;
        // Works without a manager: initAgent then gets a null logger, no controller is looked up,
        // and banner sizing is skipped.
        BiddingManager manager = this.manager.get();
        initAgent(agent, manager);
        BidController controller = manager == null ? null : manager.getControllerRef().get();
        // Only a banner agent under a BannerManager takes that manager's size; validateSize throws
        // IllegalArgumentException for a size without area, and the exception reaches the caller.
        if (agent instanceof MediationBannerAgent && controller instanceof BannerManager) {
            ((MediationBannerAgent) agent).setSize(((BannerManager) controller).getAdSize());
            ((MediationBannerAgent) agent).validateSize();
        }
    }

    protected void setSelfLoadListenerFor(MediationAgent agent) {
        // The agent's load results then come back through onLoaded and onFailedToLoad below.
        agent.loadListener = this;
    }

    public abstract void sendWinNotice(double price, BiddingResponseListener listener);

    public abstract void sendLossNotice(int reason, double price);

    /**
     * Another network's provider whose bids come through this unit.
     */
    public void onConnectingMediation(MediationInfo data) {
        BiddingManager manager = this.manager.get();
        if (manager != null) manager.logNetworkMessage("Connected " + data.getNet(), getNetwork(), true);
    }

    @Override
    public void onLoaded(MediationAgent agent) {
        // A successful load by the agent counts as this unit's bid success.
        onRequestSuccess();
    }

    @Override
    public void onFailedToLoad(MediationAgent agent) {
        // A failed agent load is only logged; it does not fail or reset the bid here.
        BiddingManager manager = this.manager.get();
        if (manager != null) manager.logNetworkMessage("Load failed: " + agent.getError(), getNetwork(), true);
    }

    @Override
    public void onRequestSuccess() {
        super.onRequestSuccess();
        BiddingManager manager = this.manager.get();
        if (manager != null) manager.onBidSuccess(this);
    }

    @Override
    public void onRequestTimeout() {
        // A timeout reaches the manager as error code 0 with the message Timeout.
        super.onRequestTimeout();
        BiddingManager manager = this.manager.get();
        if (manager != null) manager.onBidFailed(this, new BiddingError(0, "Timeout", null));
    }

    public void onBidRequestFailed(String message) {
        onBidRequestFailed(new BiddingError(0, message, null));
    }

    public void onBidRequestFailed(BiddingError error) {
        // Retries by default after 120000 ms, which is two minutes.
        onBidRequestFailed(error, 120000L);
    }

    public void onBidRequestFailed(BiddingError error, long delay) {
        // Passes 3 for code 204 (no bid) and 0 for any other code, the same split MediationAgent
        // makes between No Fill and other errors.
        onRequestFailed(delay, error.getCode() == 204 ? 3 : 0);
        BiddingManager manager = this.manager.get();
        if (manager != null) manager.onBidFailed(this, error);
    }

    /**
     * The settings' eCPM of a network for the ad type, or 0 when it has none.
     */
    public static double findNetworkECPM(String net, int type) {
        // Reads the shared settings on each call, so it gives 0 until settings data has been
        // stored.
        AdsSettingsData data = AppContext.INSTANCE.getSettingsData();
        return data == null ? 0.0 : data.findNetworkECPM(net, toAdType(type));
    }

    /**
     * Any other value, including a combined flag such as 3, maps to None.
     */
    public static AdType toAdType(int type) {
        switch (type) {
            case 1: return AdType.Banner;
            case 2: return AdType.Interstitial;
            case 4: return AdType.Rewarded;
            default: return AdType.None;
        }
    }
}
