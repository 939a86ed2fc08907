/*
 * Runs a three-slide onboarding pager and then sends the user to MainActivity. launchHomeScreen
 * stores completion in prefs.isIntro, and a stored true sends later launches straight on. The
 * ViewPager draws its pages from layouts through MyViewPagerAdapter. The page-change listener
 * keeps the dot indicator built by addBottomDots in step and swaps the next button for the start
 * button on the last slide.
 */
package com.ai.photoeditor.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.ai.photoeditor.R
import com.ai.photoeditor.prefs

@Suppress("DEPRECATION", "CAST_NEVER_SUCCEEDS")
class IntroActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Set by launchHomeScreen, so the intro is not shown again once that method has run.
        if (prefs.isIntro) {
            launchHomeScreen()
            finish()
        }

        setContentView(R.layout.intro_activity_main)

        supportActionBar!!.hide()

        findViewById<RelativeLayout>(R.id.getStartLayout).setOnClickListener {
            launchHomeScreen()
        }

        findViewById<CardView>(R.id.nextBtn).setOnClickListener {
            showNextSlide()
        }

        // Must run before updateBottomDots, which reads the dots array this fills.
        addBottomDots()
        // Colors the first dot active: both arguments are 0, and the active color is applied
        // second, so it wins.
        updateBottomDots(0, 0)

        findViewById<ViewPager>(R.id.view_pager).adapter = MyViewPagerAdapter()
        findViewById<ViewPager>(R.id.view_pager).addOnPageChangeListener(pageChangeListener)

    }

    /**
     * Ignores any id not present in the current layout.
     */
    private fun showHideView(viewId: Int, visibility: Int) {
        val view: View? = findViewById(viewId)
        if (view != null) {
            view.visibility = visibility
        }
    }

    private val pageChangeListener: ViewPager.OnPageChangeListener = object : ViewPager.OnPageChangeListener {
        override fun onPageSelected(position: Int) {
            // Moving from page 0 to page 1 turns dot 0 inactive and dot 1 active.
            updateBottomDots(prevPos, position)
            // The start button is shown only on the last slide, the next button on all others
            val isLast: Boolean = (position == layouts.size - 1)
            showHideView(R.id.getStartLayout, if (isLast) View.VISIBLE else View.GONE)
            showHideView(R.id.nextBtn, if (isLast) View.GONE else View.VISIBLE)
            prevPos = position
        }

        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

        override fun onPageScrollStateChanged(state: Int) {}

        // Last selected page, starting at 0 to match the initial dot coloring; the old dot can
        // only be reset to inactive because this is kept.
        var prevPos = 0

    }


    private fun launchHomeScreen() {
        prefs.isIntro = true
        startActivity(Intent(this@IntroActivity, MainActivity::class.java))
        finish()
    }

    private var dots: Array<TextView?>? = null
    private val layouts = intArrayOf(R.layout.intro_activity_01, R.layout.intro_activity_02, R.layout.intro_activity_03)

    @Suppress("UsePropertyAccessSyntax")
    private fun addBottomDots() {
        if (findViewById<LinearLayout>(R.id.layoutDots) == null) {
            return
        }
        // One dot per slide layout; removing the existing children first keeps repeated calls from
        // stacking extra dots.
        dots = arrayOfNulls(layouts.size)
        findViewById<LinearLayout>(R.id.layoutDots)!!.removeAllViews()
        for (i in dots!!.indices) {
            dots!![i] = TextView(this)
            dots!![i]!!.text = Html.fromHtml("&#8226;")
            dots!![i]!!.textSize = 35f
            findViewById<LinearLayout>(R.id.layoutDots)!!.addView(dots!![i])
        }
    }

    @Suppress("DEPRECATION")
    @SuppressLint("ResourceType")
    private fun updateBottomDots(previousPosition: Int, currentPosition: Int) {
        val length = dots!!.size
        // Any index at or beyond the dot count leaves every color unchanged.
        if (length <= previousPosition || length <= currentPosition) {
            return
        }
        dots!![previousPosition]!!.setTextColor(ContextCompat.getColor(applicationContext, R.color.dot_inactive))
        dots!![currentPosition]!!.setTextColor(ContextCompat.getColor(applicationContext, R.color.dot_active))
    }

    @SuppressLint("ResourceType")
    private fun showNextSlide() {
        val nextSlide = findViewById<ViewPager>(R.id.view_pager)!!.getCurrentItem() + 1
        // On the last slide the next index equals layouts.size, so the button does nothing: with
        // three slides, index 2 gives 3.
        if (findViewById<ViewPager>(R.id.view_pager) != null && nextSlide < layouts.size) {
            findViewById<ViewPager>(R.id.view_pager)!!.setCurrentItem(nextSlide)
        }
    }

    @Suppress("UNREACHABLE_CODE")
    inner class MyViewPagerAdapter : PagerAdapter() {
        private val layoutInflater: LayoutInflater

        init {
            layoutInflater = getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater
        }

        /**
         * Returns the inflated page view itself as the page key, which is why isViewFromObject can
         * compare by identity and destroyItem can cast the key back to View.
         */
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val view = layoutInflater.inflate(layouts[position], container, false)
            container.addView(view)
            return view
        }

        override fun getCount(): Int {
            return layouts.size
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            val view = `object` as View
            container.removeView(view)
        }

        override fun isViewFromObject(view: View, obj: Any): Boolean {
            return view === obj
        }
    }

}
