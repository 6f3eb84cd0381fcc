// Stand-in for the Unity Ads SDK (not the real SDK): only what this project calls, no network.
package com.unity3d.services.core.properties;

import android.app.Activity;

import java.lang.ref.WeakReference;

public final class ClientProperties {
    private static WeakReference<Activity> activity = new WeakReference<>(null);

    private ClientProperties() {
    }

    public static void setActivity(Activity value) {
        activity = new WeakReference<>(value);
    }

    public static Activity getActivity() {
        return activity.get();
    }
}
