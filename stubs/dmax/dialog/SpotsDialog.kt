// Stand-in for dmax's spots-dialog library (com.github.d-max:spots-dialog 1.x, not served here):
// its Builder gives a plain progress dialog with the message.
package dmax.dialog

import android.app.AlertDialog
import android.content.Context
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

class SpotsDialog {

    class Builder {
        private var context: Context? = null
        private var message: String? = null
        private var cancelable = true

        fun setContext(context: Context) = apply { this.context = context }

        fun setMessage(message: String) = apply { this.message = message }

        fun setCancelable(cancelable: Boolean) = apply { this.cancelable = cancelable }

        fun build(): AlertDialog {
            val context = context!!
            val content = LinearLayout(context).apply {
                gravity = Gravity.CENTER_VERTICAL
                setPadding(48, 48, 48, 48)
                addView(ProgressBar(context))
                addView(TextView(context).apply {
                    text = message
                    setPadding(32, 0, 0, 0)
                })
            }
            return AlertDialog.Builder(context).setView(content).setCancelable(cancelable).create()
        }
    }
}
