/*
 * Shows the finished image and offers sharing, returning to the editor, or going home. onCreate
 * loads a banner ad and previews original.png, read through getTempBitmapFromInternalAssets. It
 * makes the edit option visible only when the redirectFrom extra is myPhotos. Sharing sends the
 * same file from filesDir/temp_files through a FileProvider content URI.
 */
package com.ai.photoeditor.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import com.ai.photoeditor.R
import com.ai.photoeditor.utils.getTempBitmapFromInternalAssets
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.android.material.imageview.ShapeableImageView
import java.io.File

@Suppress("UNUSED_PARAMETER")
class ExportActivity : AppCompatActivity() {

    var redirectFrom: String? = null
    lateinit var adRequest: AdRequest

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_export)

        supportActionBar!!.hide()

        redirectFrom = intent.getStringExtra("redirectFrom")

        findViewById<TextView>(R.id.headerTitle).text = "Export"

        MobileAds.initialize(this)
        adRequest = AdRequest.Builder().build()
        findViewById<AdView>(R.id.adView).loadAd(adRequest)

        // Kotlin's nullable equals gives false when the extra is absent, so a missing redirectFrom
        // leaves the edit option as the layout declares it.
        if (redirectFrom.equals("myPhotos")){
            findViewById<LinearLayout>(R.id.editLayout).visibility = View.VISIBLE
        }

        val imgBitmap = getTempBitmapFromInternalAssets(applicationContext, "original.png")
        findViewById<ShapeableImageView>(R.id.previewImageView).setImageBitmap(imgBitmap)

        findViewById<LinearLayout>(R.id.shareLayout).setOnClickListener {
            val imagePath = File("$filesDir/temp_files/original.png")
            // The authority string must match a FileProvider declared for this app, and the file
            // must lie under a path that provider exposes, or getUriForFile throws.
            val contentUri = FileProvider.getUriForFile(applicationContext, "com.ai.photoeditor.provider", imagePath.absoluteFile)
            val share = Intent(Intent.ACTION_SEND)
            // Grants the receiving app read access to the content URI, which it could not
            // otherwise open.
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            share.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            share.type = "image/*"
            share.putExtra(Intent.EXTRA_STREAM, contentUri)
            startActivity(Intent.createChooser(share, "Share image via"))
        }

        findViewById<LinearLayout>(R.id.editLayout).setOnClickListener {
            val intent = Intent(applicationContext, EditorActivity::class.java)
            startActivity(intent)
            finish()
        }

        findViewById<RelativeLayout>(R.id.homeLayout).setOnClickListener {
            val intent = Intent(this, MainActivity::class.java)
            // Clearing the task leaves MainActivity as the only activity in the stack, so pressing
            // back from home does not return here.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
            finish()
        }

        findViewById<ImageView>(R.id.backAndCloseLayout).setOnClickListener {
            finish()
        }

    }
}
