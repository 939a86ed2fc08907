// Stand-in for the Google Mobile Ads SDK (com.google.android.gms:play-services-ads), whose served version lacks
// the API the app calls; the ad service is not rebuilt: every load answers onAdLoaded on the main looper; a shown
// ad reports shown, then (rewarded) the reward, then dismissed.
package com.google.android.gms.ads

import android.os.Handler
import android.os.Looper

abstract class AdLoadCallback<AdT> {
    open fun onAdLoaded(ad: AdT) {}
    open fun onAdFailedToLoad(adError: LoadAdError) {}
}

abstract class FullScreenAd {
    var fullScreenContentCallback: FullScreenContentCallback? = null

    protected fun present(reward: () -> Unit) {
        main.post {
            fullScreenContentCallback?.onAdShowedFullScreenContent()
            reward()
            fullScreenContentCallback?.onAdDismissedFullScreenContent()
        }
    }

    companion object {
        internal val main = Handler(Looper.getMainLooper())

        internal fun <AdT> answer(callback: AdLoadCallback<AdT>, ad: AdT) {
            main.post { callback.onAdLoaded(ad) }
        }
    }
}
