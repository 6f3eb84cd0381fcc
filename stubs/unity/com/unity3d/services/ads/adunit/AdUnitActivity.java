// Stand-in for the Unity Ads SDK (not the real SDK): only what this project calls, no network.
package com.unity3d.services.ads.adunit;

import android.app.Activity;

public class AdUnitActivity extends Activity {
}
