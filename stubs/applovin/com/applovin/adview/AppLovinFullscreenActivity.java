// Stand-in for the AppLovin SDK (not the real SDK): only what this project calls, no network.
package com.applovin.adview;

import android.app.Activity;

public class AppLovinFullscreenActivity extends Activity {
}
