/*
 * Shows a titled screen with the bundled privacy.html asset loaded in a WebView. The title comes
 * from an intent extra that only launch sets. Without it, the screen closes at once.
 */
package com.galnera.findthedifferences.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView

import com.galnera.findthedifferences.R

class TextActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_text)
        val title = intent.extras?.getString(EXTRA_TITLE)
        // A missing extra or missing bundle both yield null here, for example when the activity is
        // started without launch.
        if (title == null) {
            finish()
            return
        }
        findViewById<TextView>(R.id.titleText).text = title
        findViewById<WebView>(R.id.webView).loadUrl("file:///android_asset/privacy.html")
        findViewById<ImageView>(R.id.textBackArrow).setOnClickListener { finish() }
    }

    companion object {
        /**
         * A private key, so only launch can put the title in the intent.
         */
        private const val EXTRA_TITLE = "extra_title"
        fun launch(context: Context, title: String) {
            val intent = Intent(context, TextActivity::class.java)
            intent.putExtra(EXTRA_TITLE, title)
            context.startActivity(intent)
        }
    }
}
