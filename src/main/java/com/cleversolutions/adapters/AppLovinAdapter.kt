package com.cleversolutions.adapters

/**
 * Net "AppLovin": direct zones.
 */
class AppLovinAdapter : com.cleversolutions.adapters.applovin.AppLovinAdapter("AppLovin")
