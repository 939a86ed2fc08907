/*
 * Writes a 2048x1024 PNG, red on the left and blue on the right, and opens CropActivity on it
 * through the imagePath extra. The test rotates the photo with one button, taps crop, and waits
 * for the activity to finish. It then checks that EditorActivity was started and reads the saved
 * original.png. The assertions show that the crop is stored as a 768 square whose colours follow
 * the rotation.
 */
package com.ai.photoeditor

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View
import com.ai.photoeditor.activity.CropActivity
import com.ai.photoeditor.activity.EditorActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CropTest : AppTest() {
    private val app = RuntimeEnvironment.getApplication()

    /** Rotates the left-red, right-blue photo with the given button, crops, and reads original.png. */
    private fun rotateAndCrop(rotateButton: Int): Bitmap {
        val photo = File(app.cacheDir, "photo.png")
        val bitmap = solidBitmap(2048, 1024, Color.RED)
        // The right half, from x 1024 to 2048, becomes blue.
        Canvas(bitmap).drawRect(1024f, 0f, 2048f, 1024f, Paint().apply { color = Color.BLUE })
        photo.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val intent = Intent(app, CropActivity::class.java).putExtra("imagePath", photo.path)
        val crop = Robolectric.buildActivity(CropActivity::class.java, intent).setup().get()

        crop.findViewById<View>(rotateButton).performClick()
        crop.findViewById<View>(R.id.cropLayout).performClick()
        // Crop finishes its activity when done; the test polls because the work may finish later.
        waitFor("the editor") { crop.isFinishing }
        assertEquals(EditorActivity::class.java.name, shadowOf(crop).nextStartedActivity.component!!.className)
        return readBitmap(File(app.filesDir, "temp_files/original.png"))
    }

    /**
     * Rotating right puts the red left half on top, so (384, 100) is red and (384, 668) is blue;
     * rotating left reverses the colours.
     */
    @Test
    fun rotatedSquareCropIsSavedAs768OriginalAndOpensEditor() {
        val right = rotateAndCrop(R.id.imgRotateRight)
        assertEquals(768 to 768, right.width to right.height)
        assertEquals(Color.RED, right.getPixel(384, 100))
        assertEquals(Color.BLUE, right.getPixel(384, 668))

        val left = rotateAndCrop(R.id.imgRotateLeft)
        assertEquals(Color.BLUE, left.getPixel(384, 100))
        assertEquals(Color.RED, left.getPixel(384, 668))
    }
}
