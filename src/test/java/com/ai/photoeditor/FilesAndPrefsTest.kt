/*
 * Checks how the app's storage helpers treat data that is absent or unusable. Fresh prefs give an
 * empty prompt list, and a temp bitmap that was never saved reads as null. A file uri maps back to
 * its path, while a media content uri nothing backs gives null. When the media store refuses an
 * insert, no file is written. NoInserts is registered under MediaStore's authority so that
 * saveMediaToStorage talks to a provider whose insert returns null.
 */
package com.ai.photoeditor

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.graphics.Color
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import com.ai.photoeditor.utils.Prefs
import com.ai.photoeditor.utils.URIPathHelper
import com.ai.photoeditor.utils.getTempBitmapFromInternalAssets
import com.ai.photoeditor.utils.saveMediaToStorage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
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
        // Nothing in this test registers a stream or rows for this media uri, so the helper has
        // nothing to resolve it to.
        assertNull(URIPathHelper().getPath(app, Uri.parse("content://media/external/images/media/7")))

        // A media store that takes no new image: nothing is written.
        Robolectric.buildContentProvider(NoInserts::class.java).create(MediaStore.AUTHORITY)
        saveMediaToStorage(app, solidBitmap(8, 8, Color.RED), "01012026_100000")
        // listFiles returns null for a folder that does not exist, so this shows that the Pictures
        // folder was not even created.
        assertNull(File(Environment.getExternalStorageDirectory(), "Pictures").listFiles())
    }

    /**
     * Query and type lookup answer null, insert returns no uri, and delete and update report zero
     * rows, so any write through this provider goes nowhere.
     */
    class NoInserts : ContentProvider() {
        override fun onCreate() = true
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? = null
        override fun getType(uri: Uri): String? = null
        override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0
    }
}
