/*
 * Robolectric tests of EditorActivity. openScreen saves original.png and waits for layout, stroke
 * sends a down, move and up gesture, and generate types a prompt and taps generate. paintAt
 * renders only the paint layer, while shownAt renders photo and paint together. The tests cover
 * brush, eraser and undo as they end up in the saved mask; background removal; the stored prompt
 * list; the upload, poll and result flow and its error toasts; the result dialog's buttons;
 * polling across pause and destroy; and export.
 */
package com.ai.photoeditor

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.os.SystemClock
import android.os.Environment
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import androidx.recyclerview.widget.RecyclerView
import com.ai.photoeditor.activity.EditorActivity
import com.ai.photoeditor.activity.ExportActivity
import com.ai.photoeditor.utils.Constants
import com.ai.photoeditor.utils.saveTempBitmapToInternalAssets
import com.ai.photoeditor.view.PhotoEditorView
import com.ai.photoeditor.view.PromptEditText
import com.google.android.material.slider.Slider
import com.jsibbold.zoomage.ZoomageView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class EditorTest : AppTest() {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The editor's working photo; the tests write it before opening the editor and read it after
     * accepting.
     */
    private val original = File(app.filesDir, "temp_files/original.png")

    /** A 768x768 photo, left half red and right half blue, with a white border. */
    private fun photo(): Bitmap = solidBitmap(768, 768, Color.WHITE).also {
        val canvas = Canvas(it)
        // The border is 40 px wide: red covers x 40 to 384, blue covers x 384 to 728, and both run
        // from y 40 to 728.
        canvas.drawRect(40f, 40f, 384f, 728f, Paint().apply { color = Color.RED })
        canvas.drawRect(384f, 40f, 728f, 728f, Paint().apply { color = Color.BLUE })
    }

    /** Opens the editor as CropActivity does, on original.png. */
    private fun openScreen(photo: Bitmap = photo()): ActivityController<EditorActivity> {
        saveTempBitmapToInternalAssets(app, photo, "original.png")
        val screen = Robolectric.buildActivity(EditorActivity::class.java).setup()
        // A nonzero width means layout has run, so view sizes and scale factors are valid.
        waitFor("the editor's layout") { screen.get().findViewById<View>(R.id.photoEditorView).width > 0 }
        return screen
    }

    private fun openEditor(photo: Bitmap = photo()) = openScreen(photo).get()

    /**
     * Canned image_add.php answer handed to serve.
     */
    private val added = """{"id":7,"message":"Image added","status":1,"uid":"u7"}"""

    /** A details answer whose result image the server does not have. */
    private fun details(status: String) =
        """{"image_detail":[{"id":"7","output_image":"${Constants.BASE_URL}gone.png","process_status":"$status"}],"status":1}"""

    /**
     * Counts showing dialogs that contain acceptLayout, which is how a result dialog is told apart
     * from other dialogs.
     */
    private fun resultDialogs() = ShadowDialog.getShownDialogs().count { it.isShowing && it.findViewById<View>(R.id.acceptLayout) != null }

    /** Lets answers already sent reach the main looper. */
    private fun settle() {
        // The sleep gives background work time to finish; idle then runs what it posted to the
        // main thread.
        Thread.sleep(500)
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    private fun EditorActivity.view() = findViewById<PhotoEditorView>(R.id.photoEditorView)

    private fun EditorActivity.stroke(x1: Float, y1: Float, x2: Float, y2: Float) {
        val time = SystemClock.uptimeMillis()
        // One move at the midpoint between down and up, with every event sharing the same time.
        for ((action, x, y) in listOf(Triple(MotionEvent.ACTION_DOWN, x1, y1), Triple(MotionEvent.ACTION_MOVE, (x1 + x2) / 2, (y1 + y2) / 2), Triple(MotionEvent.ACTION_UP, x2, y2))) {
            view().dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0))
        }
    }

    /** Alpha of the paint layer at a point of the view. */
    private fun EditorActivity.paintAt(x: Int, y: Int): Int {
        // Drawn on a transparent bitmap, so alpha 255 means paint and 0 means no paint or erased
        // paint.
        val layer = Bitmap.createBitmap(view().width, view().height, Bitmap.Config.ARGB_8888)
        view().drawingView.draw(Canvas(layer))
        return Color.alpha(layer.getPixel(x, y))
    }

    /** What the photo editor shows (photo and paint) at a point. */
    private fun EditorActivity.shownAt(x: Int, y: Int): Int {
        val shown = Bitmap.createBitmap(view().width, view().height, Bitmap.Config.ARGB_8888)
        view().draw(Canvas(shown))
        return shown.getPixel(x, y)
    }

    private fun EditorActivity.generate(prompt: String) {
        findViewById<PromptEditText>(R.id.edtPrompts).setText(prompt)
        findViewById<View>(R.id.editPhotoLayout).performClick()
    }

    /**
     * Reads the toast count first, so an older toast with the same text does not count.
     */
    private fun waitForToast(text: String) = ShadowToast.shownToastCount().let { shown ->
        waitFor("the toast $text") { ShadowToast.shownToastCount() > shown && ShadowToast.getTextOfLatestToast() == text }
    }

    private fun resultDialogAfter(previous: android.app.Dialog?): android.app.Dialog {
        // The dialog must be a new one, showing, and its mask image must be 768 px wide.
        waitFor("the result dialog", 30) {
            val dialog = ShadowDialog.getLatestDialog()
            dialog !== previous && dialog?.isShowing == true &&
                (dialog.findViewById<ZoomageView>(R.id.maskImageView)?.drawable as? BitmapDrawable)?.bitmap?.width == 768
        }
        return ShadowDialog.getLatestDialog()
    }

    /**
     * Both red and blue above 60, as where the two colours blend.
     */
    private fun Bitmap.isMix(x: Int, y: Int) = getPixel(x, y).let { Color.red(it) > 60 && Color.blue(it) > 60 }

    /**
     * The first stroke uses the default brush size of 25, so (160, 120) lies outside it while
     * (160, 100) is painted. The second stroke is 80 wide at y 220, which covers y 250. The
     * vertical eraser stroke at x 160 clears (160, 100) but leaves (40, 100). Two undos remove the
     * eraser stroke and then the wide stroke. The saved mask is 768 square, black where paint
     * remains and white elsewhere.
     */
    @Test
    fun paintedStrokesBecomeTheBlackPartOfTheMask() {
        val editor = openEditor()
        // Converts view pixels to pixels of the 768 image.
        val scale = 768f / editor.view().width
        editor.stroke(20f, 100f, 300f, 100f)
        editor.findViewById<Slider>(R.id.brushSizeSlider).value = 80f
        editor.stroke(20f, 220f, 300f, 220f)
        assertEquals(255, editor.paintAt(160, 100))
        assertEquals(0, editor.paintAt(160, 120))
        assertEquals(255, editor.paintAt(160, 250))

        editor.findViewById<View>(R.id.selectLayout).performClick()
        editor.stroke(160f, 60f, 160f, 300f)
        assertEquals(0, editor.paintAt(160, 100))
        assertEquals(255, editor.paintAt(40, 100))
        editor.findViewById<View>(R.id.undoLayout).performClick()
        assertEquals(255, editor.paintAt(160, 100))
        editor.findViewById<View>(R.id.undoLayout).performClick()
        assertEquals(0, editor.paintAt(160, 250))

        editor.generate("sky")
        val mask = File(app.filesDir, "temp_files/custom.png")
        waitFor("the mask") { mask.length() > 0 }
        val saved = readBitmap(mask)
        assertEquals(768 to 768, saved.width to saved.height)
        assertEquals(Color.BLACK, saved.getPixel(384, (100 * scale).toInt()))
        assertEquals(Color.WHITE, saved.getPixel(384, (130 * scale).toInt()))
        assertEquals(Color.WHITE, saved.getPixel(384, (250 * scale).toInt()))
    }

    /**
     * The red square spans 234 to 534, centred on the white photo. The background mask paints the
     * corner but not the middle. original.png is then replaced with a green image, so undo showing
     * green proves that undo reloads the file.
     */
    @Test
    fun removeBackgroundPaintsTheBackgroundAndUndoReloadsOriginal() {
        val editor = openEditor(solidBitmap(768, 768, Color.WHITE).also {
            Canvas(it).drawRect(234f, 234f, 534f, 534f, Paint().apply { color = Color.RED })
        })
        val middle = editor.view().width / 2
        editor.findViewById<View>(R.id.removeBGLayout).performClick()
        // Polled because the background mask arrives later.
        waitFor("the background mask") { editor.paintAt(5, 5) == 255 }
        assertEquals(0, editor.paintAt(middle, middle))

        saveTempBitmapToInternalAssets(app, solidBitmap(768, 768, Color.GREEN), "original.png")
        editor.findViewById<View>(R.id.undoLayout).performClick()
        assertEquals(0, editor.paintAt(5, 5))
        assertEquals(Color.GREEN, editor.shownAt(5, 5))
        assertEquals(Color.GREEN, editor.shownAt(middle, middle))
    }

    /**
     * Touching the field shows the stored prompts, and tapping row 1 copies "green grass" into the
     * field. The Done action hides the list, and so does Back when it reaches the field through
     * onKeyPreIme.
     */
    @Test
    fun promptFieldListsStoredPromptsAndDoneOrBackHidesThem() {
        prefs.promptList = arrayListOf("blue sky", "green grass")
        val editor = openEditor()
        val field = editor.findViewById<PromptEditText>(R.id.edtPrompts)
        val list = editor.findViewById<View>(R.id.promptLayout)
        val touch = { field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5f, 5f, 0)) }
        assertEquals(View.GONE, list.visibility)

        touch()
        assertEquals(View.VISIBLE, list.visibility)
        val recycler = editor.findViewById<RecyclerView>(R.id.promptRecycleView)
        waitFor("the prompt rows") { recycler.findViewHolderForAdapterPosition(1) != null }
        recycler.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        assertEquals("green grass", field.text.toString())
        field.onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertEquals(View.GONE, list.visibility)

        touch()
        assertEquals(View.VISIBLE, list.visibility)
        field.dispatchKeyEventPreIme(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        assertEquals(View.GONE, list.visibility)
    }

    /**
     * The stroke covers x 40 to 120 at y 100, so the result blends colours there, while y 200
     * keeps the photo's red; the progress bar shows while waiting and hides with the result.
     */
    @Test
    fun generateUploadsPollsAndShowsTheFilledResult() {
        val editor = openEditor()
        editor.stroke(40f, 100f, 120f, 100f)
        editor.generate("sky")
        assertEquals(View.VISIBLE, editor.findViewById<View>(R.id.myProgressBar).visibility)
        val dialog = resultDialogAfter(null)
        val shown = (dialog.findViewById<ZoomageView>(R.id.maskImageView).drawable as BitmapDrawable).bitmap
        val scale = 768f / editor.view().width
        assertTrue(shown.isMix((80 * scale).toInt(), (100 * scale).toInt()))
        assertEquals(Color.RED, shown.getPixel((80 * scale).toInt(), (200 * scale).toInt()))
        assertEquals(View.GONE, editor.findViewById<View>(R.id.myProgressBar).visibility)
    }

    /**
     * An empty prompt only toasts. An unreadable original.png, a null details answer, an empty
     * server and a stopped server each lead to their own toast, and the checks show which layout
     * is visible afterwards.
     */
    @Test
    fun generateErrorsToast() {
        val editor = openEditor()
        editor.generate("")
        assertEquals("Please Add Prompt Text", ShadowToast.getTextOfLatestToast())

        original.writeText("not an image")
        editor.generate("sky")
        waitForToast("Please Try again later..")
        assertEquals(View.VISIBLE, editor.findViewById<View>(R.id.editingLayout).visibility)

        serve(mapOf("image_add.php" to listOf(added), "image_detail_list.php" to listOf(null)))
        editor.generate("sky")
        waitForToast("Failed to load data")
        assertEquals(View.VISIBLE, editor.findViewById<View>(R.id.editPromptLayout).visibility)

        serve(emptyMap())
        editor.generate("sky")
        waitForToast("Something went wrong. Please Try again later.")
        assertEquals(View.VISIBLE, editor.findViewById<View>(R.id.editingLayout).visibility)

        stopServer()
        editor.generate("sky")
        waitForToast("Something went wrong. Please Try again later.")
        assertEquals(View.GONE, editor.findViewById<View>(R.id.myProgressBar).visibility)
    }

    /**
     * Retry opens a new dialog and deny closes it. Accept closes the dialog, writes the blended
     * result into original.png, and clears the paint layer.
     */
    @Test
    fun resultDialogRetriesDeniesAndAccepts() {
        val editor = openEditor()
        editor.stroke(40f, 100f, 120f, 100f)
        editor.generate("sky")
        val first = resultDialogAfter(null)
        first.findViewById<View>(R.id.retryLayout).performClick()
        val second = resultDialogAfter(first)
        assertNotSame(first, second)
        second.findViewById<View>(R.id.denyLayout).performClick()
        assertTrue(!second.isShowing)

        editor.generate("sky")
        val third = resultDialogAfter(second)
        third.findViewById<View>(R.id.acceptLayout).performClick()
        assertTrue(!third.isShowing)
        val accepted = readBitmap(original)
        val scale = 768f / editor.view().width
        assertTrue(accepted.isMix((80 * scale).toInt(), (100 * scale).toInt()))
        assertEquals(0, editor.paintAt(80, 100))
    }

    /**
     * The details answer names a result image the server lacks, so accept leaves the dialog open
     * and original.png unchanged.
     */
    @Test
    fun acceptWaitsForTheResultImage() {
        serve(mapOf("image_add.php" to listOf(added), "image_detail_list.php" to listOf(details("2"))))
        val editor = openEditor()
        val photo = original.readBytes()
        editor.generate("sky")
        waitFor("the result dialog") { resultDialogs() == 1 }
        settle()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<View>(R.id.acceptLayout).performClick()
        assertTrue(dialog.isShowing)
        assertArrayEquals(photo, original.readBytes())
    }

    /**
     * The details answer says status 1 first and then 2. Pausing and resuming twice while polling
     * still gives exactly one result dialog. When a second screen is destroyed during polling, the
     * count stays at the one dialog still showing, so that screen adds none.
     */
    @Test
    fun pollingRunsOnceThroughPausesAndEndsWithTheScreen() {
        val polls = mapOf("image_add.php" to listOf(added), "image_detail_list.php" to listOf(details("1"), details("2")))
        serve(polls)
        val screen = openScreen()
        screen.get().generate("sky")
        // Waits until isHandlerRun is true before changing the lifecycle.
        waitFor("polling") { screen.get().isHandlerRun }
        screen.pause().resume().pause().resume()
        waitFor("the result dialog") { resultDialogs() == 1 }
        settle()
        assertEquals(1, resultDialogs())

        serve(polls)
        val left = openScreen()
        left.get().generate("sky")
        waitFor("polling") { left.get().isHandlerRun }
        left.pause().resume().pause().stop().destroy()
        settle()
        assertEquals(1, resultDialogs())
    }

    @Test
    fun exportAfterTheAdSavesJpegToGalleryAndOpensExport() {
        val editor = openEditor()
        editor.stroke(40f, 100f, 120f, 100f)
        editor.generate("sky")
        // Accepting first gives the export a result to save.
        resultDialogAfter(null).findViewById<View>(R.id.acceptLayout).performClick()

        editor.findViewById<View>(R.id.exportLayout).performClick()
        waitForToast("Photo saved in gallery.")
        // Where the host's MediaStore puts Pictures + Constants.internalFolder.
        val gallery = File(Environment.getExternalStorageDirectory(), "Pictures/AI Photo Editor ")
        val jpeg = gallery.listFiles()!!.single().readBytes()
        // Every JPEG file starts with the bytes 0xFF and 0xD8.
        assertEquals(0xFF.toByte() to 0xD8.toByte(), jpeg[0] to jpeg[1])
        val export = shadowOf(editor).nextStartedActivity
        assertEquals(ExportActivity::class.java.name, export.component!!.className)
        // ExportActivity is told it came from the editor through the redirectFrom extra.
        assertEquals("editPhotos", export.getStringExtra("redirectFrom"))
    }
}
