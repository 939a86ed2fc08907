// Stand-in for the Google Mobile Ads SDK (com.google.android.gms:play-services-ads), whose served version lacks
// the API the app calls; the ad service is not rebuilt: why an ad failed.
package com.google.android.gms.ads

open class AdError(val message: String)

class LoadAdError(message: String) : AdError(message)
