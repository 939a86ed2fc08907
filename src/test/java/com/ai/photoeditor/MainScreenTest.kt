/*
 * Exercises the main screen's routes into cropping and into settings. Both the gallery and the
 * camera route end by starting CropActivity with an "imagePath" extra, which startedCropPath takes
 * from the next started intent. The tests feed picks and captures back through receiveResult, as
 * the platform would when the other app returns. A gallery permission that is denied yields a
 * bottom sheet leading to the app-details settings. Each row of the settings screen sends a
 * chooser, view, mailto or link intent built from Constants and BuildConfig.
 */
package com.ai.photoeditor

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import android.provider.Settings
import android.view.View
import android.widget.TextView
import com.ai.photoeditor.activity.CropActivity
import com.ai.photoeditor.activity.MainActivity
import com.ai.photoeditor.activity.SettingActivity
import com.google.android.material.bottomsheet.BottomSheetDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.ByteArrayOutputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainScreenTest : AppTest() {
    private val app = RuntimeEnvironment.getApplication()

    private fun openMain(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * Pops the next started intent, so each call consumes one launch; it fails unless that launch
     * is CropActivity with a non-null path.
     */
    private fun startedCropPath(main: MainActivity): String {
        val crop = shadowOf(main).nextStartedActivity
        assertEquals(CropActivity::class.java.name, crop.component!!.className)
        return crop.getStringExtra("imagePath")!!
    }

    @Test
    fun galleryPickReachesCropAsReadablePath() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        val main = openMain()
        // A 40 by 30 red PNG is what the picked uri serves; the later probe at (20, 15) falls in
        // its middle.
        val png = ByteArrayOutputStream().also { solidBitmap(40, 30, Color.RED).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val picked = Uri.parse("content://media/external/images/media/42")
        shadowOf(app.contentResolver).registerInputStream(picked, png.toByteArray().inputStream())

        main.findViewById<View>(R.id.gallery).performClick()
        val pick = shadowOf(main).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(picked))

        val path = startedCropPath(main)
        // The crop path must differ from the temp original.png, and the file at that path must
        // hold the picked pixels.
        assertTrue(path != File(main.filesDir, "temp_files/original.png").path)
        assertEquals(Color.RED, readBitmap(File(path)).getPixel(20, 15))
    }

    @Test
    fun galleryDeniedForGoodOffersTheAppSettings() {
        val main = openMain()
        main.findViewById<View>(R.id.gallery).performClick()
        val asked = shadowOf(main).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.READ_MEDIA_IMAGES), asked.requestedPermissions.toList())
        // No permission was granted in this test, so the click asks for it; answering denied is
        // what brings up the bottom sheet checked next.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))

        val sheet = ShadowDialog.getLatestDialog() as BottomSheetDialog
        assertEquals(main.getString(R.string.permission_msg), sheet.findViewById<TextView>(R.id.tvPermissionMsg)!!.text)
        sheet.findViewById<View>(R.id.btnOpenSetting)!!.performClick()
        val settings = shadowOf(main).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals(Uri.fromParts("package", main.packageName, null), settings.data)
        // Opening the settings also has to dismiss the sheet.
        assertTrue(!sheet.isShowing)
    }

    @Test
    fun cameraCaptureIsScaledToLongerSide1024AndCropped() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // An installed activity that filters for ACTION_IMAGE_CAPTURE in the default category lets
        // the screen find a camera to hand the capture to.
        val camera = ComponentName("com.example.camera", "com.example.camera.Capture")
        shadowOf(app.packageManager).addActivityIfNotPresent(camera)
        shadowOf(app.packageManager).addIntentFilterForActivity(camera, IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        val main = openMain()

        main.findViewById<View>(R.id.camera).performClick()
        val capture = shadowOf(main).nextStartedActivityForResult
        val output = capture.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // The capture target must be a uri of the app's own FileProvider, so the camera can write
        // into the app's private files.
        assertEquals("com.ai.photoeditor.provider", output.authority)
        // The camera writes into the FileProvider uri: a file under filesDir/temp_files.
        File(main.filesDir, "temp_files/" + output.lastPathSegment).outputStream().use {
            // A 2000 by 500 image is 4:1, so scaling its longer side to 1024 gives 1024 by 256.
            solidBitmap(2000, 500, Color.BLUE).compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        shadowOf(main).receiveResult(capture.intent, Activity.RESULT_OK, null)

        val path = startedCropPath(main)
        // Camera results reach crop under the fixed name camera.png in temp_files.
        assertEquals(File(main.filesDir, "temp_files/camera.png").path, path)
        val scaled = readBitmap(File(path))
        assertEquals(1024 to 256, scaled.width to scaled.height)

        // Android may re-create the screen while the camera is open.
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        screen.get().findViewById<View>(R.id.camera).performClick()
        val again = shadowOf(screen.get()).nextStartedActivityForResult
        val into = again.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        File(main.filesDir, "temp_files/" + into.lastPathSegment).outputStream().use {
            // A portrait image of 500 by 2000 must become 256 by 1024, showing that the longer
            // side is measured on the height as well.
            solidBitmap(500, 2000, Color.BLUE).compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        // The result goes to the re-created instance, so the capture target has to survive
        // re-creation for the scaled file to be found.
        screen.recreate()
        shadowOf(screen.get()).receiveResult(again.intent, Activity.RESULT_OK, null)
        assertEquals(256 to 1024, readBitmap(File(startedCropPath(screen.get()))).let { it.width to it.height })
    }

    @Test
    fun settingsRowsSendTheirIntents() {
        val main = openMain()
        main.findViewById<View>(R.id.settingLayout).performClick()
        val open = shadowOf(main).nextStartedActivity
        assertEquals(SettingActivity::class.java.name, open.component!!.className)

        val settings = Robolectric.buildActivity(SettingActivity::class.java, open).setup().get()
        assertEquals("Settings", settings.findViewById<TextView>(R.id.headerTitle).text)
        assertTrue(settings.findViewById<TextView>(R.id.versionText).text.contains(BuildConfig.VERSION_NAME))
        // Clicks the row with the given id and returns the intent it started, consuming it from
        // the queue.
        val sent = { id: Int ->
            settings.findViewById<View>(id).performClick()
            shadowOf(settings).nextStartedActivity
        }
        val share = sent(R.id.shareLayout)
        assertEquals(Intent.ACTION_CHOOSER, share.action)
        val shared = share.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, shared.action)
        val storeLink = shared.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(storeLink.endsWith("id=" + BuildConfig.APPLICATION_ID))
        // The like-app row must open the same store link that sharing sends, so both rows point at
        // one listing.
        assertEquals(Intent.ACTION_VIEW to Uri.parse(storeLink), sent(R.id.likeAppLayout).let { it.action to it.data })
        assertEquals(Uri.parse("mailto:" + com.ai.photoeditor.utils.Constants.SUPPORT_EMAIL), sent(R.id.supportLayout).data)
        assertEquals(com.ai.photoeditor.utils.Constants.PRIVACY_POLICY_URL, sent(R.id.privacyText).dataString)
        assertEquals(com.ai.photoeditor.utils.Constants.TERMS_CONDITION, sent(R.id.termsText).dataString)
        settings.findViewById<View>(R.id.backAndCloseLayout).performClick()
        assertTrue(settings.isFinishing)
    }
}
