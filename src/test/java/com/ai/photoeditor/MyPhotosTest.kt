/*
 * Covers the saved-photos grid, which lists JPEGs from a folder under the public Pictures
 * directory in the order the activity keeps in its data list. The first test saves two photos and
 * waits on the main looper until each cell shows its bitmap. It then opens export for the first
 * cell and deletes the second through a confirm dialog. That deletion also removes the
 * app-internal folder named after the photo. The second test shows the empty state, then a
 * permission denied for good that is not asked again on resume and that reveals a settings link.
 */
package com.ai.photoeditor

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Environment
import android.provider.Settings
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.ai.photoeditor.activity.ExportActivity
import com.ai.photoeditor.activity.MyPhotosActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File
import android.content.DialogInterface

@RunWith(RobolectricTestRunner::class)
class MyPhotosTest : AppTest() {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The folder name, trailing space included, has to match the folder the activity scans, or the
     * saved files would not be listed.
     */
    private val gallery = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "AI Photo Editor ")

    private fun save(name: String, color: Int) = File(gallery, name).also { file ->
        gallery.mkdirs()
        file.outputStream().use { solidBitmap(64, 64, color).compress(Bitmap.CompressFormat.JPEG, 100, it) }
    }

    private fun open() = Robolectric.buildActivity(MyPhotosActivity::class.java).setup().get()

    @Test
    fun gridOpensAndDeletesSavedPhotos() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        val older = save("AI_01012026_100000.jpeg", Color.RED)
        val newer = save("AI_02012026_100000.jpeg", Color.GREEN)
        // A folder in filesDir named after the older photo without its extension, with a file
        // inside, so the test can check that deleting the photo takes the whole folder.
        val workingFolder = File(app.filesDir, "AI_01012026_100000").apply { mkdirs(); File(this, "mask.png").writeText("x") }
        val photos = open()
        // The file whose name carries the larger number is listed first, ahead of the older one.
        assertEquals(listOf(newer.path, older.path), photos.data)
        assertEquals(View.GONE, photos.findViewById<View>(R.id.noDataLayout).visibility)
        val grid = photos.findViewById<RecyclerView>(R.id.photosRecycleView)
        // Cells may not be bound right after setup; waiting until position 1 has a holder makes
        // both cells available to read.
        waitFor("the grid") { grid.findViewHolderForAdapterPosition(1) != null }
        for ((position, photo) in listOf(newer, older).withIndex()) {
            val cell = grid.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<ImageView>(R.id.myPostImg)
            // JPEG compression can shift a solid color slightly, so the expected color is read
            // back from the saved file rather than taken from the constant.
            val color = readBitmap(photo).getPixel(32, 32)
            // The cell image arrives on a later looper turn; comparing the centre pixel works
            // whatever size the loaded bitmap has.
            waitFor("the photo in cell $position") {
                (cell.drawable as? BitmapDrawable)?.bitmap?.let { it.getPixel(it.width / 2, it.height / 2) == color } == true
            }
        }

        grid.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // Polling with peek leaves the started intent in the queue, so the next line can still
        // take it.
        waitFor("the export screen") { shadowOf(photos).peekNextStartedActivity() != null }
        val export = shadowOf(photos).nextStartedActivity
        assertEquals(ExportActivity::class.java.name, export.component!!.className)
        assertEquals("myPhotos", export.getStringExtra("redirectFrom"))
        // The host's MediaStore.getBitmap hands back a blank bitmap, so only the hand-over is checked.
        assertTrue(File(app.filesDir, "temp_files/original.png").length() > 0)

        grid.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.imgDelete).performClick()
        val ask = ShadowAlertDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        assertEquals(app.getString(R.string.DeleteMsg), ask.findViewById<android.widget.TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Deletion is awaited rather than assumed, since the file may be removed on a later turn.
        waitFor("the deletion") { !older.exists() }
        assertFalse(workingFolder.exists())
        assertEquals(listOf(newer.path), photos.data)
        assertEquals(1, grid.adapter!!.itemCount)
    }

    @Test
    fun emptyStateAndSettingsWhenDeniedForGood() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        assertEquals(View.VISIBLE, open().findViewById<View>(R.id.noDataLayout).visibility)

        shadowOf(app).denyPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        val screen = Robolectric.buildActivity(MyPhotosActivity::class.java).setup()
        val photos = screen.get()
        val asked = shadowOf(photos).lastRequestedPermission
        // An empty result arrives first and must change nothing; the real denial follows on the
        // next line.
        photos.onRequestPermissionsResult(asked.requestCode, emptyArray(), IntArray(0))
        photos.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        screen.pause().resume()
        // Pausing and resuming must not request again: the last request stays the very same
        // object.
        assertSame(asked, shadowOf(photos).lastRequestedPermission)
        assertEquals(View.VISIBLE, photos.findViewById<View>(R.id.settingLayout).visibility)
        // When the permission is denied for good, the settings link replaces the empty-state
        // layout rather than appearing beside it.
        assertEquals(View.GONE, photos.findViewById<View>(R.id.noDataLayout).visibility)
        photos.findViewById<View>(R.id.tvSetting).performClick()
        val settings = shadowOf(photos).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals(Uri.fromParts("package", photos.packageName, null), settings.data)
    }
}
