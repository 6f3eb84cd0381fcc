// Stand-in for the Unity Ads SDK (not the real SDK): only what this project calls, no network.
package com.unity3d.services.banners;

public enum BannerErrorCode { UNKNOWN, NATIVE_ERROR, WEBVIEW_ERROR, NO_FILL }
