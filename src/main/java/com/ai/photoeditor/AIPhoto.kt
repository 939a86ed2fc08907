/*
 * Creates the app-wide Prefs in onCreate and keeps a static handle to the running Application; the
 * top-level prefs property reads that Prefs lazily, so it must only be read after onCreate has
 * run.
 */
package com.ai.photoeditor

import android.app.Application
import com.ai.photoeditor.utils.Prefs
import com.google.android.gms.ads.MobileAds
import kotlinx.coroutines.GlobalScope

@Suppress("UNUSED_PARAMETER")
class AIPhoto : Application() {

    companion object {
        var app: AIPhoto? = null
            private set
        lateinit var prefs: Prefs
    }

    lateinit var appContainer: AppContainer

    override fun onCreate() {
        prefs = Prefs(applicationContext)
        super.onCreate()
        app = this
        appContainer = AppContainer()
        MobileAds.initialize(this) {}
    }

    inner class AppContainer {
        private val applicationScope = GlobalScope
    }

}

private val prefsDelegate = lazy { AIPhoto.prefs }

val prefs: Prefs
    get() = prefsDelegate.value
