/*
 * Confirms that the package's launcher intent targets the splash screen. With the intro not yet
 * seen, the splash must hand over to the intro after roughly one second of main-looper time and
 * then finish.
 */
package com.ai.photoeditor

import android.content.Intent
import com.ai.photoeditor.activity.IntroActivity
import com.ai.photoeditor.activity.SplashScreenActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LaunchTest : AppTest() {

    @Test
    fun launcherOpensSplashThenIntroAfterOneSecond() {
        val app = RuntimeEnvironment.getApplication() as AIPhoto
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(SplashScreenActivity::class.java.name, launch.component!!.className)
        // The per-test prefs reset leaves isIntro false, the state in which the splash is expected
        // to open the intro.
        assertFalse(prefs.isIntro)

        val splash = Robolectric.buildActivity(SplashScreenActivity::class.java, launch).setup().get()
        // Advancing the looper clock by 900 ms and then by another 200 ms brackets the hand-over,
        // so a delay under 900 ms or over 1100 ms fails the test.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900))
        assertTrue(shadowOf(app).nextStartedActivity == null)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertEquals(IntroActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertTrue(splash.isFinishing)
    }
}
