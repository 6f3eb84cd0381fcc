/*
 * Contract a network adapter fulfils for mediation: report its version while verifying the network
 * is present, start it through initMain with its NetworkWrapper, adjust settings per
 * MediationInfo, and build an agent for each interstitial, rewarded or banner slot.
 */
package com.cleversolutions.ads.mediation

import com.cleversolutions.ads.MediationInfo
import com.cleversolutions.ads.targetad.TargetAdException
import java.io.IOException
import java.lang.reflect.InvocationTargetException
import java.util.concurrent.ExecutionException

interface AdProvider {

    @get:Throws(
        ClassNotFoundException::class,
        IllegalAccessException::class,
        NoSuchFieldException::class,
        NoSuchMethodException::class,
        InvocationTargetException::class
    )
    /**
     * Reading this can throw the listed reflection exceptions when the network's classes or
     * members are absent.
     */
    val versionAndVerify: String

    @Throws(ExecutionException::class)
    fun initMain(wrapper: NetworkWrapper)

    @Throws(TargetAdException::class, IOException::class)
    fun initInterstitial(info: MediationInfo): AdAgent

    @Throws(TargetAdException::class, IOException::class)
    fun initRewarded(info: MediationInfo): AdAgent

    @Throws(TargetAdException::class, IOException::class)
    fun initBanner(info: MediationInfo): AdBannerAgent

    fun prepareSettings(info: MediationInfo, wrapper: NetworkWrapper)
}
