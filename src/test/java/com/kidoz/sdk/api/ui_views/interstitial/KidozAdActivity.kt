package com.kidoz.sdk.api.ui_views.interstitial

/** The activity class that makes the test network "Kidoz" resolvable. */
class KidozAdActivity : android.app.Activity()
