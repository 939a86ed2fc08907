/*
 * Loads and shows Google Mobile Ads rewarded and interstitial ads, keeping at most one loaded ad
 * of each kind in shared mutable fields. A load call builds an Ad Manager request with the unit id
 * from Constants. On success it stores the ad, on failure it clears it, and then it calls the
 * caller's callback. A show call needs a stored ad from an earlier successful load. It attaches a
 * full-screen callback that clears the stored ad when the ad closes or fails and reports to the
 * caller. With no stored ad it calls the failure callback at once, so a new load is needed before
 * each show.
 */
package com.ai.photoeditor.utils

import android.app.Activity
import android.util.Log
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

object Adds {
    const val tag = "Ads:: "
    /**
     * Last rewarded ad that loaded; null before any load, after a failed load, and once a shown ad
     * is dismissed or fails to show.
     */
    var rewardedAd: RewardedAd? = null
    /**
     * Last interstitial ad that loaded; cleared on failed load and also right after show is
     * called.
     */
    var interstitialAd: InterstitialAd? = null

    private val coroutine = CoroutineScope(Dispatchers.IO)


    /**
     * The load is asynchronous and the SDK invokes one callback later. On success the ad is stored
     * before callbackAdLoad runs, so that callback may call showRewardedAdds directly.
     */
    fun loadRewardedAdd(activity: Activity, callbackAdLoad: () -> Unit, callbackAdFailed: () -> Unit) {

        Log.d("$tag isSubscription::", "false")

        val adRequest = AdManagerAdRequest.Builder().build()
        RewardedAd.load(
            activity,
            Constants.rewardedAdId,
            adRequest,
            object : RewardedAdLoadCallback() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    Log.e(tag, "RewardedAdFailedToLoad- " + adError.message)
                    rewardedAd = null
                    callbackAdFailed()
                }

                override fun onAdLoaded(ad: RewardedAd) {
                    Log.d(tag, "RewardedAdLoaded")
                    rewardedAd = ad
                    callbackAdLoad()
                }
            })
    }


    /**
     * callbackAdRewarded runs when the user earns the reward, separately from callbackAdClosed on
     * dismissal; callbackAdFailed runs when no ad is stored or showing fails.
     */
    fun showRewardedAdds(activity: Activity,callbackAdClosed: () -> Unit, callbackAdRewarded: () -> Unit, callbackAdFailed: () -> Unit) {

        if (rewardedAd != null) {
            // Attached before show so dismissal and show-failure events reach this handler.
            rewardedAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() {
                    rewardedAd = null
                    Log.d(tag, "RewardedAd- Closed")

                    callbackAdClosed()
                }

                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    Log.e(
                        tag,
                        "RewardedAd- onAdFailedToShowFullScreenContent " + adError.message
                    )
                    rewardedAd = null
                    callbackAdFailed()
                }
            }

            rewardedAd?.show(activity, OnUserEarnedRewardListener { _ ->
                Log.d(tag, "RewardedAd- onAddRewarded")
                callbackAdRewarded()
            })

        } else {
            Log.e(tag, "RewardedAd- RewardedAdFailedToLoad")
                callbackAdFailed()
        }
    }


    /**
     * Unlike the rewarded loader, this passes the loaded ad to callbackAdLoad as well as storing
     * it in interstitialAd.
     */
    fun loadInterstitialAdds(activity: Activity, callbackAdLoad: (InterstitialAd) -> Unit, callbackAdFailed: () -> Unit) {

        Log.d("$tag isSubscription::", "false")

        val adRequest = AdManagerAdRequest.Builder().build()

        InterstitialAd.load(
            activity,
            Constants.interstitialAdId,
            adRequest,
            object : InterstitialAdLoadCallback() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    Log.e(tag, "InterstitialAdFailedToLoad- " + adError.message)
                    interstitialAd = null
                    callbackAdFailed()
                }

                override fun onAdLoaded(ad: InterstitialAd) {
                    Log.d(tag, "InterstitialAdLoaded")
                    interstitialAd = ad
                    callbackAdLoad(ad)
                }
            })
    }


    /**
     * callbackAdShowed fires when the ad appears, callbackAdClosed when it is dismissed,
     * callbackAdFailed when nothing is stored or showing fails.
     */
    fun showInterstitialAdds(activity: Activity,callbackAdClosed: () -> Unit,callbackAdShowed: () -> Unit, callbackAdFailed: () -> Unit) {

        if (interstitialAd != null) {
            interstitialAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() {
                    Log.d(tag, "Interstitial - onAddRewarded")
                    interstitialAd = null
                    callbackAdClosed()
                }

                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    Log.e(
                        tag,
                        "Interstitial - onAdFailedToShowFullScreenContent " + adError.message
                    )
                    interstitialAd = null
                    callbackAdFailed()
                }

                override fun onAdShowedFullScreenContent() {
                    Log.d(tag, "Interstitial - onAdShowedFullScreenContent")
                    interstitialAd = null
                    callbackAdShowed()
                }
            }
            interstitialAd?.show(activity)
            // Clearing right after show means a second call before a new load takes the failure
            // branch.
            interstitialAd = null
        } else {
            Log.e(tag, "Interstitial - load failed null ad")
            callbackAdFailed()
        }
    }
}
