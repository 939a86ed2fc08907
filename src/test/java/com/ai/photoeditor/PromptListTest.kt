package com.ai.photoeditor

import com.ai.photoeditor.activity.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PromptListTest : AppTest() {

    @Test
    fun mainStoresTheServedPrompts() {
        val served = File("stubs/server/prompts.txt").readLines().filter { it.isNotBlank() }
        Robolectric.buildActivity(MainActivity::class.java).setup()
        waitFor("the prompt list") { prefs.promptList.isNotEmpty() }
        assertEquals(served, prefs.promptList)
    }

    @Test
    fun failureToastsAndKeepsTheStoredList() {
        prefs.promptList = arrayListOf("kept")
        stopServer()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        waitFor("the failure toast") { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Failed to load data", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("kept"), prefs.promptList)

        serve(emptyMap())
        Robolectric.buildActivity(MainActivity::class.java).setup()
        waitFor("the error toast") { ShadowToast.shownToastCount() == 2 }
        assertEquals("Failed to load data", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("kept"), prefs.promptList)
    }
}
