/*
 * Shows the splash layout with the action bar hidden. After 1000 ms it starts IntroActivity and
 * finishes itself.
 */
package com.ai.photoeditor.activity

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper

import androidx.appcompat.app.AppCompatActivity

import com.ai.photoeditor.R

class SplashScreenActivity : AppCompatActivity() {
    private val SPLASH_DISPLAY_LENGTH = 1000
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
            setContentView(R.layout.activity_splash)
        supportActionBar!!.hide()
        // Posted to the main looper. Finishing the activity keeps Back from returning to the
        // splash screen.
        Handler(Looper.getMainLooper()).postDelayed({
            // Start the next activity
            val mainIntent = Intent(this@SplashScreenActivity, IntroActivity::class.java)
            startActivity(mainIntent)
            finish()
        }, SPLASH_DISPLAY_LENGTH.toLong())
    }
}
