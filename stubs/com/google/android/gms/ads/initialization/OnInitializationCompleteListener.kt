// Stand-in for the Google Mobile Ads SDK (com.google.android.gms:play-services-ads), whose served version lacks
// the API the app calls; the ad service is not rebuilt: told once MobileAds has started.
package com.google.android.gms.ads.initialization

fun interface OnInitializationCompleteListener {
    fun onInitializationComplete()
}
