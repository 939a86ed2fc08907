/*
 * Drives the export screen through Robolectric, where the screen's "redirectFrom" extra decides
 * which actions it offers. The one test first stores a magenta image as original.png among the
 * app's temp files. It then checks that the preview shows that image and that sharing sends a
 * chooser around an ACTION_SEND whose stream is a content uri that decodes back to the same
 * pixels. Home must start MainActivity on a cleared task and finish the screen. Screens opened
 * from "myPhotos" also show the edit row, which starts EditorActivity, and their back row finishes
 * them.
 */
package com.ai.photoeditor

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.view.View
import com.ai.photoeditor.activity.EditorActivity
import com.ai.photoeditor.activity.ExportActivity
import com.ai.photoeditor.activity.MainActivity
import com.ai.photoeditor.utils.saveTempBitmapToInternalAssets
import com.google.android.material.imageview.ShapeableImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ExportScreenTest : AppTest() {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Builds the activity with an intent carrying the given source and runs it through setup, so
     * its views exist and are laid out before any click.
     */
    private fun openExport(from: String) = Robolectric.buildActivity(
        ExportActivity::class.java, Intent(app, ExportActivity::class.java).putExtra("redirectFrom", from)
    ).setup().get()

    @Test
    fun previewSharesGoesHomeAndEditsOnlyFromMyPhotos() {
        // Must run before the screen opens, because the preview is read from original.png; a
        // 768-pixel square keeps the probes at (10, 10) and (5, 5) inside the image.
        saveTempBitmapToInternalAssets(app, solidBitmap(768, 768, Color.MAGENTA), "original.png")
        val export = openExport("editPhotos")
        val preview = (export.findViewById<ShapeableImageView>(R.id.previewImageView).drawable as BitmapDrawable).bitmap
        assertEquals(Color.MAGENTA, preview.getPixel(10, 10))
        assertEquals(View.GONE, export.findViewById<View>(R.id.editLayout).visibility)

        export.findViewById<View>(R.id.shareLayout).performClick()
        val chooser = shadowOf(export).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        val stream = share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content://com.ai.photoeditor.provider/temp_files/original.png", stream.toString())
        // Decoding through the content resolver shows that the provider uri really resolves to the
        // stored file, not just that the uri string matches.
        assertEquals(Color.MAGENTA, android.graphics.BitmapFactory.decodeStream(app.contentResolver.openInputStream(stream)).getPixel(5, 5))

        export.findViewById<View>(R.id.homeLayout).performClick()
        val home = shadowOf(export).nextStartedActivity
        assertEquals(MainActivity::class.java.name, home.component!!.className)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, home.flags)
        assertTrue(export.isFinishing)

        val fromMyPhotos = openExport("myPhotos")
        assertEquals(View.VISIBLE, fromMyPhotos.findViewById<View>(R.id.editLayout).visibility)
        fromMyPhotos.findViewById<View>(R.id.editLayout).performClick()
        assertEquals(EditorActivity::class.java.name, shadowOf(fromMyPhotos).nextStartedActivity.component!!.className)

        val back = openExport("myPhotos")
        back.findViewById<View>(R.id.backAndCloseLayout).performClick()
        assertTrue(back.isFinishing)
    }
}
