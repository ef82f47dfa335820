/*
 * Shows a fixed web page in a WebView and lets the back button step through its history before
 * closing the screen.
 */
package com.obtavo.aura.ui.start

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.obtavo.aura.R
import com.obtavo.aura.extensions.setBaseSettings

import kotlinx.android.synthetic.main.activity_terms_of_use.*

class TermsOfUseActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_terms_of_use)
        // Both callbacks passed to setBaseSettings are empty, so whatever it reports is ignored
        // here.
        web_view_terms_of_use.setBaseSettings(
            this,
            { },
            { }
        )
        web_view_terms_of_use.loadUrl("https://help.vendor.example/hc/ru/articles/360005007697")
    }

    override fun onBackPressed() {
        // Back walks the page history first and only closes the screen once there is none.
        if (web_view_terms_of_use.canGoBack()) {
            web_view_terms_of_use.goBack()
        } else {
            super.onBackPressed()
        }
    }
}
