package com.cleversolutions.adapters

import com.cleversolutions.adapters.applovin.AppLovinAdapter

/**
 * Net "MAX": bidding units only.
 */
class MAXAdapter : AppLovinAdapter("MAX")
