/*
 * Walks the three-slide intro pager with its next button, checking after each step which dot has
 * the active color and when the get-started row replaces the next button. Tapping get started
 * opens MainActivity and finishes the intro. A second intro built afterward goes straight to
 * MainActivity during create, which shows that the first pass was remembered.
 */
package com.ai.photoeditor

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager
import com.ai.photoeditor.activity.IntroActivity
import com.ai.photoeditor.activity.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class IntroTest : AppTest() {

    @Test
    fun nextWalksTheSlidesAndGetStartedOpensMainOnceAndForAll() {
        val intro = Robolectric.buildActivity(IntroActivity::class.java).setup().get()
        val pager = intro.findViewById<ViewPager>(R.id.view_pager)
        val dots = intro.findViewById<LinearLayout>(R.id.layoutDots)
        val active = ContextCompat.getColor(intro, R.color.dot_active)
        // Collects the indices of dots whose text color equals the active color, so a list holding
        // exactly one index means exactly one dot is lit.
        val activeDot = { (0 until dots.childCount).filter { (dots.getChildAt(it) as TextView).currentTextColor == active } }
        assertEquals(3, pager.adapter!!.count)
        assertEquals(listOf(0), activeDot())

        intro.findViewById<View>(R.id.nextBtn).performClick()
        assertEquals(1, pager.currentItem)
        assertEquals(listOf(1), activeDot())
        assertEquals(View.GONE, intro.findViewById<View>(R.id.getStartLayout).visibility)

        intro.findViewById<View>(R.id.nextBtn).performClick()
        assertEquals(2, pager.currentItem)
        assertEquals(listOf(2), activeDot())
        assertEquals(View.VISIBLE, intro.findViewById<View>(R.id.getStartLayout).visibility)
        // On the last slide the next button is hidden, so get started is the only way forward.
        assertEquals(View.GONE, intro.findViewById<View>(R.id.nextBtn).visibility)

        intro.findViewById<View>(R.id.getStartLayout).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(intro).nextStartedActivity.component!!.className)
        assertTrue(intro.isFinishing)

        // Only create is run, because the hand-over to MainActivity is expected before the screen
        // would ever be shown.
        val next = Robolectric.buildActivity(IntroActivity::class.java).create().get()
        assertEquals(MainActivity::class.java.name, shadowOf(next).nextStartedActivity.component!!.className)
        assertTrue(next.isFinishing)
    }
}
