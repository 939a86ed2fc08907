/*
 * Lets the user crop an image file to a square, rotate it, and pass the result on to the editor.
 * onCreate decodes the path from the imagePath extra, downscales it with getBitmap and loads it
 * into the crop view. The crop button then crops the image and passes the bitmap to scaleBitmap
 * off the main thread while a progress dialog shows. Only after that does it open EditorActivity
 * and close this screen.
 */
package com.ai.photoeditor.activity

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.os.Bundle
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.ai.photoeditor.R
import com.ai.photoeditor.utils.scaleBitmap
import com.theartofdev.edmodo.cropper.CropImageView
import dmax.dialog.SpotsDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@Suppress("DEPRECATION")
class CropActivity : AppCompatActivity() {

    /**
     * Name handed to scaleBitmap; ExportActivity reads an image back under this same name.
     */
    val fileName = "original.png"
    lateinit var progressDialog: AlertDialog
    /**
     * Work launched in this scope runs on IO threads, so every UI change inside it goes through
     * runOnUiThread.
     */
    private var coroutineScope: CoroutineScope = CoroutineScope(Dispatchers.IO)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_crop)

        supportActionBar!!.hide()

        findViewById<TextView>(R.id.headerTitle).text = "Crop"
        val imagePath = intent.getStringExtra("imagePath")

        progressDialog = SpotsDialog.Builder().setContext(this).setMessage("Please wait...")
            .setCancelable(false).build()


        val srcBmp = getBitmap(imagePath.toString())

        findViewById<CropImageView>(R.id.cropImageView).setImageBitmap(srcBmp)
        // Fixes the crop window to a 1:1 ratio.
        findViewById<CropImageView>(R.id.cropImageView).setAspectRatio(1,1)

        findViewById<ImageView>(R.id.backAndCloseLayout).setOnClickListener {
            finish()
        }

        findViewById<LinearLayout>(R.id.cropLayout).setOnClickListener {

            coroutineScope.launch {
                runOnUiThread {
                    progressDialog.show()
                }

                val completeImage = findViewById<CropImageView>(R.id.cropImageView).croppedImage

                scaleBitmap(applicationContext, completeImage, fileName)

                // Runs only after scaleBitmap returns, so EditorActivity starts once that call has
                // finished; finish removes this screen from the back stack.
                runOnUiThread {
                    progressDialog.dismiss()
                    startActivity(Intent(this@CropActivity, EditorActivity::class.java))
                    finish()
                }

            }
        }

        findViewById<ImageView>(R.id.imgRotateLeft).setOnClickListener {
            findViewById<CropImageView>(R.id.cropImageView).rotateImage(findViewById<CropImageView>(R.id.cropImageView).rotation.toInt() - 90)
        }

        findViewById<ImageView>(R.id.imgRotateRight).setOnClickListener {
            findViewById<CropImageView>(R.id.cropImageView).rotateImage(findViewById<CropImageView>(R.id.cropImageView).rotation.toInt() + 90)
        }
    }

    // Scales the image so that its height becomes 1024 px
    private fun getBitmap(imagePath: String): Bitmap {
        var imageBitmap = BitmapFactory.decodeFile(imagePath)
        val matrix = Matrix()
        val width: Int = imageBitmap.width
        val height: Int = imageBitmap.height
        // The scale comes from the height alone and is applied to both axes, which keeps the
        // aspect ratio: a 3000x4000 image gives 0.256 and becomes 768x1024, and an image shorter
        // than 1024 px is enlarged.
        var scale = 1024f / height
        matrix.postScale(scale, scale)
        imageBitmap = Bitmap.createBitmap(imageBitmap, 0, 0, imageBitmap.width, imageBitmap.height, matrix, false)
        return imageBitmap
    }

}
