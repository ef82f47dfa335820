package com.obtavo.aura.extensions

import android.app.Activity
import android.content.pm.ApplicationInfo
import android.webkit.WebView
import com.obtavo.aura.webview.WebChromeClientMain
import com.obtavo.aura.webview.WebViewClientMain
import timber.log.Timber

fun WebView.setBaseSettings(context: Activity, appExit: (Boolean) -> Unit, setItem : (Int) -> Unit) {
    webViewClient = WebViewClientMain(context,appExit,setItem)
    webChromeClient = WebChromeClientMain(context)
    settings.javaScriptEnabled = true
    isVerticalScrollBarEnabled = true
    isHorizontalScrollBarEnabled = true
    settings.javaScriptCanOpenWindowsAutomatically = true

    // This switch is process-wide and affects every WebView in the app, not just this one; it is
    // on only for debuggable builds.
    WebView.setWebContentsDebuggingEnabled(
        (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
    )

    // Appends to the existing agent string, so calling this again on the same WebView adds the
    // suffix twice.
    settings.userAgentString += " AuraApp/1.5.3"
    Timber.tag("USER_AGENT").d(settings.userAgentString)
}
