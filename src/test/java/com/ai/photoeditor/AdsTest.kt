/*
 * Opens MainActivity under Robolectric and drives the Adds load and show calls, with callbacks
 * that append to one events list. The test checks which callbacks fire, and in what order. Showing
 * with no loaded ad fails at once. A rewarded ad reports its reward before closing and is then
 * cleared. Two interstitial shows in a row give one failure and one full show. When the ad's own
 * callback reports that it could not show, only the failure callback runs.
 */
package com.ai.photoeditor

import com.ai.photoeditor.activity.MainActivity
import com.ai.photoeditor.utils.Adds
import com.google.android.gms.ads.AdError
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdsTest : AppTest() {

    @Test
    fun everyOutcomeReachesTheCaller() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val events = ArrayList<String>()
        // The ad is kept in shared static state, so it is cleared first to force the not-loaded
        // path.
        Adds.rewardedAd = null
        Adds.showRewardedAdds(activity, { events += "closed" }, { events += "rewarded" }, { events += "failed" })
        assertEquals(listOf("failed"), events)

        events.clear()
        Adds.loadRewardedAdd(activity, { events += "loaded" }, { events += "load failed" })
        waitFor("the rewarded ad") { events.isNotEmpty() }
        Adds.showRewardedAdds(activity, { events += "closed" }, { events += "rewarded" }, { events += "failed" })
        waitFor("the rewarded ad to close") { "closed" in events }
        assertEquals(listOf("loaded", "rewarded", "closed"), events)
        // Showing consumes the loaded ad.
        assertNull(Adds.rewardedAd)

        events.clear()
        Adds.loadInterstitialAdds(activity, { events += "loaded" }, { events += "load failed" })
        waitFor("the interstitial ad") { events.isNotEmpty() }
        Adds.showInterstitialAdds(activity, { events += "closed" }, { events += "showed" }, { events += "failed" })
        Adds.showInterstitialAdds(activity, { events += "closed" }, { events += "showed" }, { events += "failed" })
        waitFor("the interstitial ad to close") { "closed" in events }
        // "failed" is recorded before "showed", and only one "closed" follows.
        assertEquals(listOf("loaded", "failed", "showed", "closed"), events)

        events.clear()
        Adds.loadRewardedAdd(activity, {}, {})
        waitFor("the rewarded ad") { Adds.rewardedAd != null }
        // Kept before showing, because showing clears Adds.rewardedAd, as checked above.
        val ad = Adds.rewardedAd!!
        Adds.showRewardedAdds(activity, { events += "closed" }, { events += "rewarded" }, { events += "failed" })
        // The ad service reports that it could not show the ad.
        ad.fullScreenContentCallback!!.onAdFailedToShowFullScreenContent(AdError("not shown"))
        assertEquals(listOf("failed"), events)
    }
}
