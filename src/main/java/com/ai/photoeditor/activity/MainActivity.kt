/*
 * Home screen that takes a picture from the camera or the gallery and passes its file path to
 * CropActivity, and also loads the prompt list into prefs. The gallery path checks a storage or
 * media permission, launches GetContent and turns the returned URI into a path. The camera path
 * checks CAMERA, creates a file under temp_files, records it in cameraPhotoPath and hands a
 * FileProvider URI to TakePicture. The result callback scales the capture so its longer side is
 * 1024, saves that as camera.png and passes that path on. When a permission is refused and the
 * system would show no rationale, a bottom sheet offers the app's settings page.
 */
package com.ai.photoeditor.activity

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.Intent.FLAG_ACTIVITY_NEW_TASK
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.provider.Settings
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import com.ai.photoeditor.R
import com.ai.photoeditor.api.Api
import com.ai.photoeditor.api.ApiClient
import com.ai.photoeditor.model.PromptList
import com.ai.photoeditor.prefs
import com.ai.photoeditor.utils.getFilepathFromFileDirectory
import com.ai.photoeditor.utils.saveTempBitmapToInternalAssets
import com.ai.photoeditor.utils.URIPathHelper
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton

import java.io.File
import java.io.IOException

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MainActivity : AppCompatActivity() {

    private val uriPathHelper = URIPathHelper()
    /**
     * Path of the most recent gallery pick; only the GetContent callback sets it.
     */
    private var filePath: String? = null
    /**
     * Request code for the CAMERA permission, matched in onRequestPermissionsResult; it must stay
     * different from the 2 used by the gallery button.
     */
    val REQUEST_TAKE_PHOTO = 1
    val fileName = "original.png"
    /**
     * Absolute path of the file the camera app writes into. createImageFile sets it before launch
     * and the TakePicture callback reads it; onSaveInstanceState keeps it in case the activity is
     * destroyed while the camera app is open.
     */
    private var cameraPhotoPath: String? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // The !! requires a theme that provides an action bar, otherwise this throws.
        supportActionBar!!.hide()

        // Empties temp_files on each launch, since createImageFile leaves a uniquely named capture
        // there every time. Only direct children are deleted, and a non-empty subdirectory would
        // remain. A re-created screen keeps them: the camera may still be writing its capture there.
        cameraPhotoPath = savedInstanceState?.getString("cameraPhotoPath")
        val file = File(filesDir, "temp_files")
        if (file.exists() && savedInstanceState == null) {
            for (child in file.listFiles()!!) {
                child.delete()
            }
        }
        // Runs on every creation, including after a configuration change, so the prompt list is
        // requested again each time.
        getPromptList()

        findViewById<LinearLayout>(R.id.camera).setOnClickListener {
            checkPermissionAndOpenCamera()
        }

        findViewById<LinearLayout>(R.id.gallery).setOnClickListener {
            if (checkGalleryPermission())
                pickImages.launch("image/*")
            else
                requestPermission(2)
        }


        findViewById<RelativeLayout>(R.id.myPhotosLayout).setOnClickListener {
            startActivity(Intent(this, MyPhotosActivity::class.java))
        }

        findViewById<ImageView>(R.id.settingLayout).setOnClickListener {
            startActivity(Intent(this, SettingActivity::class.java))
        }
    }

    /**
     * Registered as a property initializer so registration happens before the activity starts,
     * which the Activity Result API requires. A null uri means the user left the picker without
     * choosing, and nothing happens.
     */
    private val pickImages: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
            if(uri != null){
                filePath = uri.let { uriPathHelper.getPath(this, it)}
                val intent = Intent(this, CropActivity::class.java)
                // CropActivity receives a file path under "imagePath", not the content URI.
                intent.putExtra("imagePath", filePath)
                startActivity(intent)
            }
        }


    private fun checkGalleryPermission(): Boolean {
        val result: Int
        // Android 13 (API 33) and newer use READ_MEDIA_IMAGES, older versions use
        // WRITE_EXTERNAL_STORAGE. requestPermission makes the same choice, so a granted request
        // makes this check pass.
        val perm: String = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Manifest.permission.READ_MEDIA_IMAGES
        } else {
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        }
        result = ActivityCompat.checkSelfPermission(this, perm)

        return result == PackageManager.PERMISSION_GRANTED
    }

    /**
     * reqCode decides which branch of onRequestPermissionsResult handles the answer.
     */
    private fun requestPermission(reqCode: Int) {
        val perm : Array<String> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arrayOf(Manifest.permission.READ_MEDIA_IMAGES)
        } else {
            arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
        ActivityCompat.requestPermissions(this@MainActivity, perm, reqCode)
    }


    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Code 2 comes from the gallery button and REQUEST_TAKE_PHOTO (1) from the camera. Each
        // request asks for one permission, so only index 0 is read; an interrupted request has none.
        if (grantResults.isEmpty()) return
        when(requestCode){
            2 ->{
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    pickImages.launch("image/*")
                } else {
                    // If a rationale may still be shown, a denial does nothing, and the user can
                    // tap the button again to get the system prompt.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !shouldShowRequestPermissionRationale(
                            permissions[0]
                        )
                    ) {
                        settingPageBottomDialog(this, layoutInflater) {
                            // This action with a "package:" URI for this app opens its own details
                            // page, where the permission can be granted by hand.
                            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                            intent.addFlags(FLAG_ACTIVITY_NEW_TASK)
                            val uri: Uri = Uri.fromParts("package", packageName, null)
                            intent.data = uri
                            startActivity(intent)
                        }
                        super.onRequestPermissionsResult(
                            requestCode,
                            permissions,
                            grantResults
                        )
                    }
                }
            }
            REQUEST_TAKE_PHOTO ->{
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Calling back into checkPermissionAndOpenCamera now finds CAMERA granted and
                    // goes straight to dispatchTakePictureIntent.
                    checkPermissionAndOpenCamera()
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !shouldShowRequestPermissionRationale(
                            permissions[0]
                        )
                    ) {
                        settingPageBottomDialog(this, layoutInflater) {
                            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                            intent.addFlags(FLAG_ACTIVITY_NEW_TASK)
                            val uri: Uri = Uri.fromParts("package", packageName, null)
                            intent.data = uri
                            startActivity(intent)
                        }
                        super.onRequestPermissionsResult(
                            requestCode,
                            permissions,
                            grantResults
                        )
                    }
                }
            }
            else ->{
                // For any other request code the grant result is not read; only the rationale test
                // decides whether the settings sheet appears.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !shouldShowRequestPermissionRationale(
                        permissions[0]
                    )
                ) {
                    settingPageBottomDialog(this, layoutInflater) {
                        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                        intent.addFlags(FLAG_ACTIVITY_NEW_TASK)
                        val uri: Uri = Uri.fromParts("package", packageName, null)
                        intent.data = uri
                        startActivity(intent)
                    }
                    super.onRequestPermissionsResult(
                        requestCode,
                        permissions,
                        grantResults
                    )
                }
            }
        }
    }


    /**
     * Shows the setting_dialog layout as a bottom sheet. The close icon only dismisses it. The
     * button dismisses it and then runs openSettingClicked, which every caller uses to open the
     * app settings.
     */
    private fun settingPageBottomDialog(context: Context, layoutInflater: LayoutInflater, openSettingClicked: ()-> Unit,) {
        val bottomSheetDialog = BottomSheetDialog(context)
        val bottomSheetView = layoutInflater.inflate(R.layout.setting_dialog, null)
        bottomSheetDialog.setContentView(bottomSheetView)
        val tvPermissionMsg = bottomSheetView.findViewById<TextView>(R.id.tvPermissionMsg)
        val btnOpenSetting  = bottomSheetView.findViewById<MaterialButton>(R.id.btnOpenSetting)
        val closeDialog  = bottomSheetView.findViewById<ImageView>(R.id.closeDialog)
        tvPermissionMsg.text = getString(R.string.permission_msg)

        closeDialog.setOnClickListener {
            bottomSheetDialog.dismiss()
        }

        btnOpenSetting.setOnClickListener {
            bottomSheetDialog.dismiss()
            openSettingClicked.invoke()
        }

        bottomSheetDialog.show()
    }

    /**
     * The Boolean is true only when the camera app saved a picture to the URI it was given. That
     * file is found through cameraPhotoPath, which may have been restored from the saved state.
     */
    private val takePicture: ActivityResultLauncher<Uri> =
        registerForActivityResult(ActivityResultContracts.TakePicture()) {
            if(it) {
                val  bitmap = BitmapFactory.decodeFile(cameraPhotoPath);
                val bitmapScaled = downscaleToMaxAllowedDimension(bitmap)
                // The capture is reduced before cropping, and CropActivity gets the path of this
                // camera.png copy, not the original file in temp_files.
                saveTempBitmapToInternalAssets(applicationContext, bitmapScaled, "camera.png")
                val filepath =  getFilepathFromFileDirectory(applicationContext, "camera.png")
                val intent = Intent(this, CropActivity::class.java)
                intent.putExtra("imagePath", filepath)
                startActivity(intent)
            }
        }


    //Check camera permissions and pick image from camera
    private fun checkPermissionAndOpenCamera() {
        if ( ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            dispatchTakePictureIntent()
        } else {
            ActivityCompat.requestPermissions(this@MainActivity, arrayOf(Manifest.permission.CAMERA), REQUEST_TAKE_PHOTO)
        }
    }

    /**
     * If no app can handle ACTION_IMAGE_CAPTURE, or the file cannot be created, the method returns
     * without any message and nothing is launched.
     */
    private fun dispatchTakePictureIntent() {
        Intent(MediaStore.ACTION_IMAGE_CAPTURE).also { takePictureIntent ->
            takePictureIntent.resolveActivity(packageManager)?.also {
                val photoFile: File? = try {
                    createImageFile()
                } catch (ex: IOException) {
                    null
                }
                photoFile?.also {
                    // The authority must match the one the FileProvider is registered under, or
                    // getUriForFile throws IllegalArgumentException. The camera app can then write
                    // through the URI without any storage permission.
                    val photoURI: Uri = FileProvider.getUriForFile(
                        this, "com.ai.photoeditor.provider", it
                    )
                    takePicture.launch(photoURI)
                }
            }
        }

    }

    @Throws(IOException::class)
    private fun createImageFile(): File {
        // mkdir creates only this last level, which is enough because filesDir always exists.
        val storageDir = File(filesDir.toString()+"/"+"temp_files")
        if (!storageDir.exists()) storageDir.mkdir()
        // createTempFile inserts a unique part between "original" and ".png", so captures never
        // overwrite each other. The cleanup in onCreate removes them on a fresh launch.
        val image = File.createTempFile(
            "original", ".png", storageDir
        )
        // Set before the camera launches so the result callback knows which file to decode.
        cameraPhotoPath = image.absolutePath;
        return image
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("cameraPhotoPath", cameraPhotoPath)
    }

    /**
     * Makes the longer side exactly 1024 and scales the other side in proportion, with integer
     * division, so smaller images are enlarged. For example, 4000x3000 becomes 1024x768 and
     * 3000x4000 becomes 768x1024. A square image takes the else branch and becomes 1024x1024.
     * Passing false as the filter gives nearest-neighbour sampling.
     */
    private fun downscaleToMaxAllowedDimension(bitmap: Bitmap): Bitmap {
        val currentWidth = bitmap.width
        val currentHeight = bitmap.height
        var newWidth = currentWidth
        var newHeight = currentHeight
        if (currentWidth > currentHeight) {
            newHeight = 1024 * currentHeight / currentWidth
            newWidth = 1024
        } else {
            newWidth = 1024 * currentWidth / currentHeight
            newHeight = 1024
        }
        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, false)
    }


    /**
     * Asynchronous Retrofit call. It collects each item's actualPrompt in order and stores the
     * list in prefs.promptList only when it is not empty, so an empty reply leaves the stored list
     * unchanged.
     */
    private fun getPromptList() {
        val promptList = ArrayList<String>()
        ApiClient.client.create(Api::class.java).getPromptList().enqueue(object: Callback<PromptList> {
            override fun onResponse(call: Call<PromptList>, response: Response<PromptList>) {
                // A missing body, as with an error response, is sent to onFailure with the
                // response message. onFailure returns Unit, so returning its result also ends
                // onResponse.
                val result = response.body()?.promptList ?: return onFailure(call, Throwable(response.message()))
                if(result.isNotEmpty()){
                    for(i in 0 until result.size){
                        promptList.add(result[i].actualPrompt)
                    }
                    prefs.promptList = promptList
                }
            }
            override fun onFailure(call: Call<PromptList>, t: Throwable) {
                // Every failure, network or empty body, shows the same generic toast, and nothing
                // is retried.
                Toast.makeText(this@MainActivity.applicationContext, "Failed to load data", Toast.LENGTH_LONG).show()
            }
        })

    }
}
