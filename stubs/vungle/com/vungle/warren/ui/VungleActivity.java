// Stand-in for the Vungle SDK (not the real SDK): only what this project calls, no network.
package com.vungle.warren.ui;

import android.app.Activity;

public class VungleActivity extends Activity {
}
