// Stand-in for the SuperAwesome SDK (not the real SDK): only what this project calls, no network.
package tv.superawesome.sdk.publisher;

public final class SAVersion {
    // The stand-in's fixed SDK version.
    private static final String SDK_VERSION = "8.0.0";

    private SAVersion() {
    }

    public static String getSDKVersion(String pluginName) {
        return SDK_VERSION;
    }
}
