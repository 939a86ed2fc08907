// Stand-in for the Google Mobile Ads SDK (com.google.android.gms:play-services-ads), whose served version lacks
// the API the app calls; the ad service is not rebuilt: a banner that loads and shows nothing.
package com.google.android.gms.ads

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

class AdView(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    fun loadAd(request: AdRequest) {}
}
