/*
 * Settings screen. onCreate fills the header and version text, then gives each row a click handler
 * that starts an outgoing Intent: a share sheet carrying the store page, the same page opened for
 * rating, a support mail, and the privacy and terms pages in a viewer. All views are looked up in
 * onCreate, so these ids must exist in activity_setting.
 */
package com.ai.photoeditor.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.ai.photoeditor.BuildConfig
import com.ai.photoeditor.R
import com.ai.photoeditor.utils.Constants

class SettingActivity : AppCompatActivity() {

    /**
     * Built from the application id, so the link follows the package of each build.
     */
    private val storeLink = "https://play.google.com/store/apps/details?id=" + BuildConfig.APPLICATION_ID

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)
        // Throws if the theme gives no action bar.
        supportActionBar!!.hide()
        findViewById<TextView>(R.id.headerTitle).text = getString(R.string.setting)
        // The version string takes VERSION_NAME as its format argument.
        findViewById<TextView>(R.id.versionText).text = getString(R.string.version, BuildConfig.VERSION_NAME)

        findViewById<ImageView>(R.id.backAndCloseLayout).setOnClickListener {
            finish()
        }

        findViewById<LinearLayout>(R.id.shareLayout).setOnClickListener {
            val share = Intent(Intent.ACTION_SEND)
            share.type = "text/plain"
            share.putExtra(Intent.EXTRA_TEXT, storeLink)
            startActivity(Intent.createChooser(share, getString(R.string.shareApp)))
        }

        findViewById<LinearLayout>(R.id.likeAppLayout).setOnClickListener {
            openLink(storeLink)
        }

        findViewById<LinearLayout>(R.id.supportLayout).setOnClickListener {
            // ACTION_SENDTO with a mailto: Uri offers only mail apps.
            startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + Constants.SUPPORT_EMAIL)))
        }

        findViewById<TextView>(R.id.privacyText).setOnClickListener {
            openLink(Constants.PRIVACY_POLICY_URL)
        }

        findViewById<TextView>(R.id.termsText).setOnClickListener {
            openLink(Constants.TERMS_CONDITION)
        }
    }

    /**
     * startActivity throws ActivityNotFoundException when no installed app handles the Uri.
     */
    private fun openLink(link: String) {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
    }
}
