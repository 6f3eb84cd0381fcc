package com.cleversolutions.internal.mediation;

import android.os.SystemClock;

import com.cleversolutions.internal.TimeoutConfig;

/**
 * Common state of agents and bidding units: the request status, the code of the last failure and
 * the time before the next request is allowed.
 * Statuses: 0 idle, 1 pending, 2 loading, 3 failed, 4 timeout, 6 ignored, 8 not initialized.
 */
public abstract class MediationUnit {
    public int currStatus = 1;
    public int loadCode = -1;
    private long requestTime = 0L;
    private long retryTime = 0L;
    private long lastResponseTime = 0L;

    public void beginRequest() {
        currStatus = 2;
        requestTime = SystemClock.elapsedRealtime();
    }

    public boolean isRequestAllowed() {
        if (currStatus == 2 || currStatus >= 6) return false;
        return retryTime <= SystemClock.elapsedRealtime();
    }

    public long getLastResponseTime() {
        return lastResponseTime;
    }

    public void onRequestSuccess() {
        currStatus = 0;
        loadCode = -1;
        retryTime = 0L;
        markResponse();
    }

    /**
     * Marks the failure; the next request waits for the delay in milliseconds.
     */
    public void onRequestFailed(long delay, int code) {
        currStatus = 3;
        loadCode = code;
        retryTime = SystemClock.elapsedRealtime() + delay;
        markResponse();
    }

    /**
     * A request that did not answer in time; it is not asked again for the whole timeout.
     */
    public void onRequestTimeout() {
        currStatus = 4;
        retryTime = SystemClock.elapsedRealtime() + TimeoutConfig.getTimeout();
        markResponse();
    }

    private void markResponse() {
        if (requestTime > 0L) {
            lastResponseTime = SystemClock.elapsedRealtime() - requestTime;
            requestTime = 0L;
        }
    }
}
