/*
 * Shows the files in a folder under the public Pictures directory as a three-column grid, where
 * the user can delete an entry or open it for export. Each onResume calls getImage, which loads
 * the list through the permission launcher when access is held, or asks once through the older
 * request API with code 2. onRequestPermissionsResult either goes back through the launcher or
 * shows a settings panel. getGalleryData rebuilds data and a new adapter, and grid clicks come
 * back to myImageClick with a position into that same list. Opening an image decodes it on the IO
 * scope, saves it as original.png and then starts ExportActivity.
 */
package com.ai.photoeditor.activity

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.ai.photoeditor.R
import com.ai.photoeditor.adapter.MyPhotoAdapter
import com.ai.photoeditor.utils.Constants
import com.ai.photoeditor.utils.saveTempBitmapToInternalAssets
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder

import dmax.dialog.SpotsDialog

import java.io.File
import java.util.Arrays
import java.util.Collections
import java.util.Comparator

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MyPhotosActivity : AppCompatActivity() {
    lateinit var adRequest: AdRequest
    lateinit var adapter: MyPhotoAdapter
    lateinit var progressDialog: AlertDialog
    /**
     * Absolute paths behind the grid. getGalleryData replaces this list, and a delete removes from
     * it before notifying the adapter it was given to, so adapter positions index straight into
     * it.
     */
    var data = ArrayList<String>()
    /**
     * Coroutines launched here run on the IO dispatcher, and nothing in this class cancels them
     * when the screen closes.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.IO)
    /**
     * Set once the permission has been asked for, so a denial, which resumes the screen, is not
     * asked again.
     */
    private var permissionAsked = false


    /**
     * Android 13 (TIRAMISU) and later ask for READ_MEDIA_IMAGES; earlier versions ask for
     * WRITE_EXTERNAL_STORAGE. checkGalleryPermission and requestPermission make the same choice,
     * so all three must stay in step.
     */
    val readImagePermission =
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU)
            Manifest.permission.READ_MEDIA_IMAGES
        else
            Manifest.permission.WRITE_EXTERNAL_STORAGE

    /**
     * Registered as a field initializer because registerForActivityResult has to be called before
     * the activity is started. On grant the list loads. On denial getImage runs again, and
     * permissionAsked keeps that from turning into an endless request loop.
     */
    val requestPermissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) {
            if (it) {
                getGalleryData()
            } else {
                getImage()
            }
        }

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_my_photos)
        supportActionBar!!.hide()
        findViewById<TextView>(R.id.headerTitle).text = "My Photos"
        progressDialog = SpotsDialog.Builder()
            .setContext(this@MyPhotosActivity).setMessage("Please wait...")
            .setCancelable(false).build()

        val gridLayoutManager = GridLayoutManager(this@MyPhotosActivity.applicationContext, 3)
        findViewById<RecyclerView>(R.id.photosRecycleView).layoutManager = gridLayoutManager

        MobileAds.initialize(this@MyPhotosActivity)
        adRequest = AdRequest.Builder().build()
        findViewById<AdView>(R.id.adView).loadAd(adRequest)

        // At this point data is still empty, so the empty-state panel is shown until
        // getGalleryData runs from onResume.
        if (data.size == 0) {
            findViewById<LinearLayout>(R.id.noDataLayout).visibility = View.VISIBLE
        } else {
            findViewById<LinearLayout>(R.id.noDataLayout).visibility = View.GONE
        }

        findViewById<ImageView>(R.id.backAndCloseLayout).setOnClickListener {
            finish()
        }

        // Opens this app's system details page, where the user can grant a permission that can no
        // longer be requested from inside the app.
        findViewById<MaterialButton>(R.id.tvSetting).setOnClickListener {
            Log.d("setting_", "click")
            val intent: Intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            val uri: Uri = Uri.fromParts("package", packageName, null)
            intent.data = uri
            startActivity(intent)
        }
    }


    /**
     * When the permission is already held, the launcher returns granted at once and the list
     * loads. Otherwise the request goes through the older callback with request code 2, once per
     * screen.
     */
    private fun getImage() {
        if (checkGalleryPermission()) {
            requestPermissionLauncher.launch(readImagePermission)
        } else if (!permissionAsked) {
            permissionAsked = true
            requestPermission(2)
        }
    }

    private fun checkGalleryPermission(): Boolean {
        val permission =
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU)
                Manifest.permission.READ_MEDIA_IMAGES
            else
                Manifest.permission.WRITE_EXTERNAL_STORAGE

        val result = ContextCompat.checkSelfPermission(this@MyPhotosActivity, permission)
        return result == PackageManager.PERMISSION_GRANTED
    }


    private fun requestPermission(requestCode: Int) {
        val permissions = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            arrayOf(Manifest.permission.READ_MEDIA_IMAGES)
        } else {
            arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
        ActivityCompat.requestPermissions(this@MyPhotosActivity, permissions, requestCode)
    }

    @SuppressLint("MissingPermission")
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An interrupted request gives empty arrays.
        if (grantResults.isEmpty()) return
        // The launcher is launched again after a grant. Because the permission is now held, it
        // reports granted and the list loads through getGalleryData.
        if (requestCode == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            findViewById<LinearLayout>(R.id.settingLayout).visibility = View.GONE
            requestPermissionLauncher.launch(readImagePermission)
        } else {
            // Handle case where permission is denied or declined
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !shouldShowRequestPermissionRationale(permissions[0])) {
                // Permission denied with check "Never ask again"
                // This is also when "Deny & don't ask again" is called
                // Go to settings option here
                findViewById<LinearLayout>(R.id.settingLayout).visibility = View.VISIBLE
                // The settings panel takes the place of the empty-state panel, so only one of them
                // is visible.
                findViewById<LinearLayout>(R.id.noDataLayout).visibility = View.GONE
                super.onRequestPermissionsResult(requestCode, permissions, grantResults)
            }
        }
    }

    /**
     * Re-reads the folder on every call and builds a fresh adapter over the new list. The settings
     * panel is always hidden here, and the empty-state panel shows only when no files were found.
     */
    fun getGalleryData() {
        data = getAllShownImagesPath()
        adapter = MyPhotoAdapter(
            this@MyPhotosActivity,
            data,
            function = { position, status, path ->
                myImageClick(position, status, path)
            }
        )
        findViewById<RecyclerView>(R.id.photosRecycleView).adapter = adapter

        if (data.size == 0) {
            findViewById<LinearLayout>(R.id.settingLayout).visibility = View.GONE
            findViewById<LinearLayout>(R.id.noDataLayout).visibility = View.VISIBLE
        } else {
            findViewById<LinearLayout>(R.id.noDataLayout).visibility = View.GONE
            findViewById<LinearLayout>(R.id.settingLayout).visibility = View.GONE
        }
    }


    /**
     * A status of 0 asks to confirm a delete; any other status opens the image. The position must
     * still be valid in data when the dialog's button runs.
     */
    private fun myImageClick(position: Int, status: Int, path: String) {
        if (status == 0) {
            MaterialAlertDialogBuilder(this, R.style.MyDialogStyle)
                .setTitle(getString(R.string.DeleteMsg))
                .setNegativeButton(getString(R.string.no)) { dialogInterface, i ->
                    dialogInterface.dismiss()
                }
                .setPositiveButton(getString(R.string.yes)) { dialogInterface, i ->
                    dialogInterface.dismiss()

                    // For example, a path ending in photo_7.jpg gives the filename photo_7.jpg and
                    // the folderName photo_7. The directory filesDir/photo_7 is then removed along
                    // with the image.
                    val filename = data[position].substring(data[position].lastIndexOf("/") + 1)
                    val folderName = filename.substring(0, filename.lastIndexOf("."))
                    val dir = File(this.filesDir.toString() + "/" + folderName)
                    if (dir.exists()) {
                        val files = dir.listFiles()
                        // The files inside are deleted first, because File.delete removes a
                        // directory only when it is empty.
                        for (file in files!!) {
                            file.delete()
                        }
                        dir.delete()
                    }
                    val file = File(data[position])
                    if (file.exists()) {
                        file.delete()
                        // Scanning the removed path lets the media index drop its entry for it.
                        MediaScannerConnection.scanFile(
                            applicationContext, arrayOf(
                                data[position]
                            ), null,
                            null
                        )
                        // The entry leaves the list only when the file existed. Either way the
                        // adapter is refreshed and the toast is shown.
                        data.removeAt(position)
                    }
                    adapter.notifyDataSetChanged()
                    if (data.size == 0) {
                        findViewById<LinearLayout>(R.id.noDataLayout).visibility = View.VISIBLE
                    } else {
                        findViewById<LinearLayout>(R.id.noDataLayout).visibility = View.GONE
                    }
                    Toast.makeText(applicationContext, "Deleted Successfully", Toast.LENGTH_LONG).show()
                }.show()
        } else {
            coroutineScope.launch {
                runOnUiThread {
                    progressDialog.show()
                }
                // Decodes the full bitmap off the main thread. The progress dialog blocks input
                // meanwhile. A file that is gone, can't be decoded or is too large only closes the
                // dialog.
                val bitmap: Bitmap = try {
                    MediaStore.Images.Media.getBitmap(
                        this@MyPhotosActivity.contentResolver,
                        Uri.parse("file://" + data[position])
                    )
                } catch (e: Throwable) {
                    e.printStackTrace()
                    runOnUiThread { progressDialog.dismiss() }
                    return@launch
                }

                // The bitmap goes to the helper under the fixed name original.png. ExportActivity
                // is started only after that call returns, and it is told through redirectFrom
                // that it was opened from this screen.
                saveTempBitmapToInternalAssets(applicationContext, bitmap, "original.png")
                runOnUiThread {
                    progressDialog.dismiss()
                    val intent = Intent(applicationContext, ExportActivity::class.java)
                    intent.putExtra("redirectFrom", "myPhotos")
                    startActivity(intent)
                }
            }
        }
    }

    /**
     * Lists the direct entries of Pictures/Constants.internalFolder. When that folder is missing
     * or can't be read, listFiles returns null and the result is empty. The date sort on Android N
     * and later is overridden by the final reverse sort on the path strings. For example, a.png,
     * c.png and b.png end up as c.png, b.png, a.png whatever their dates.
     */
    private fun getAllShownImagesPath(): ArrayList<String> {
        val listOfAllImages = ArrayList<String>()
        val root =
            File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), Constants.internalFolder)
        val listAllFiles = root.listFiles()

        if (listAllFiles != null) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                // Sort by modified date, oldest first
                Arrays.sort(listAllFiles, Comparator.comparingLong(File::lastModified))
            }

            for (currentFile in listAllFiles) {
                listOfAllImages.add(currentFile.absolutePath)
            }

            // Sort alphabetically in reverse order (descending)
            listOfAllImages.sortWith(Collections.reverseOrder())
        }
        return listOfAllImages
    }

    /**
     * Runs every time the screen comes back to the front, so after the user grants access in
     * system settings the list loads on return.
     */
    override fun onResume() {
        super.onResume()
        getImage()
    }
}
