// Stand-in for the Google Mobile Ads SDK (com.google.android.gms:play-services-ads), whose served version lacks
// the API the app calls; the ad service is not rebuilt: nothing goes over the network.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener

object MobileAds {
    @JvmStatic
    @JvmOverloads
    fun initialize(context: Context, listener: OnInitializationCompleteListener? = null) {
        Handler(Looper.getMainLooper()).post { listener?.onInitializationComplete() }
    }
}
