// Stand-in for the Google Mobile Ads SDK (com.google.android.gms:play-services-ads), whose served version lacks
// the API the app calls; the ad service is not rebuilt: a request carries nothing.
package com.google.android.gms.ads

open class AdRequest {
    class Builder {
        fun build() = AdRequest()
    }
}
