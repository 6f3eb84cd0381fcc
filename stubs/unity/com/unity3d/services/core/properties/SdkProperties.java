// Stand-in for the Unity Ads SDK (not the real SDK): only what this project calls, no network.
package com.unity3d.services.core.properties;

public final class SdkProperties {
    // The stand-in's fixed version name.
    private static final String VERSION_NAME = "4.12.0";

    private SdkProperties() {
    }

    public static String getVersionName() {
        return VERSION_NAME;
    }
}
