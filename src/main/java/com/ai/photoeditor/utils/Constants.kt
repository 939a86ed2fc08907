/*
 * Holds app-wide settings: subscription code, public key, support contact, API base address and
 * token, legal page addresses, a folder name, and the ad unit ids that Adds reads. The var entries
 * can be reassigned at runtime.
 */
package com.ai.photoeditor.utils

object Constants {


    const val SUBSCRIPTION_CODE = "pro-ai-photo"
    const val PUBLIC_KEY = ""
    const val SUPPORT_EMAIL = "support@app.example"


    var BASE_URL = "https://app.example/ai-photo-editor/web/api/"
    var TOKEN = "Bearer YOUR_API_TOKEN"
    var PRIVACY_POLICY_URL = "https://app.example/ai-photo-editor/privacy.html"
    var TERMS_CONDITION = "https://app.example/ai-photo-editor/terms.html"


    val internalFolder = "/AI Photo Editor "

    const val rewardedAdId = "YOUR_REWARDED_AD_UNIT_ID"
    const val interstitialAdId = "YOUR_INTERSTITIAL_AD_UNIT_ID"

}
