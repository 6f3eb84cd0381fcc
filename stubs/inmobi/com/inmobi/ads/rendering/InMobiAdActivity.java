// Stand-in for the InMobi SDK (not the real SDK): only what this project calls, no network.
package com.inmobi.ads.rendering;

import android.app.Activity;

public class InMobiAdActivity extends Activity {
}
