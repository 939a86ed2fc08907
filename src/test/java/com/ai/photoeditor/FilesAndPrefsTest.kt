package com.ai.photoeditor

import android.net.Uri
import com.ai.photoeditor.utils.Prefs
import com.ai.photoeditor.utils.URIPathHelper
import com.ai.photoeditor.utils.getTempBitmapFromInternalAssets
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FilesAndPrefsTest : AppTest() {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun missingDataReadsAsEmptyOrNull() {
        assertEquals(emptyList<String>(), Prefs(app).promptList)
        assertNull(getTempBitmapFromInternalAssets(app, "missing.png"))

        val picked = File(app.cacheDir, "picked.png").apply { writeText("x") }
        assertEquals(picked.path, URIPathHelper().getPath(app, Uri.fromFile(picked)))
        assertNull(URIPathHelper().getPath(app, Uri.parse("content://media/external/images/media/7")))
    }
}
