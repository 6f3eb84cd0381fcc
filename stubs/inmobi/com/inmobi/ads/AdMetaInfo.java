// Stand-in for the InMobi SDK (not the real SDK): only what this project calls, no network.
package com.inmobi.ads;

import org.json.JSONException;
import org.json.JSONObject;

public class AdMetaInfo {
    // The stand-in's fixed bid and ad source name.
    static final double BID = 2.5;
    static final String AD_SOURCE_NAME = "InMobi DSP";

    AdMetaInfo() {
    }

    public double getBid() {
        return BID;
    }

    public JSONObject getBidInfo() {
        JSONObject info = new JSONObject();
        try {
            info.put("adSourceName", AD_SOURCE_NAME);
        } catch (JSONException ignored) {
        }
        return info;
    }
}
