/*
 * Keeps the WebView on the two portal hosts and sends other links to outside apps. When a page
 * fails while offline, it shows a retry dialog, and it reports HTTP errors. The url field
 * remembers the last real page so the retry button can reload it, and the dialog field keeps one
 * dialog at a time. A 401 response or the welcome page calls appExit(true), and each history
 * update calls setItem with an index for the current page.
 */
package com.obtavo.aura.webview

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.annotation.RequiresApi
import com.afollestad.materialdialogs.MaterialDialog
import com.obtavo.aura.extensions.isConnected
import com.yandex.metrica.YandexMetrica
import java.net.HttpURLConnection.HTTP_UNAUTHORIZED
import timber.log.Timber

class WebViewClientMain(
    private val context: Context,
    private val appExit: (Boolean) -> Unit,
    private val setItem: (Int) -> Unit) : WebViewClient() {

    private var dialog: MaterialDialog? = null
    /**
     * Reload target for the retry button, replaced in receiveError by the failing view's URL.
     */
    private var url: String = "https://portal.example/"

    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        // Both overloads go through overrideUrlLoading, so routing is the same on old and new API
        // levels.
        return overrideUrlLoading(view, url)
    }
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        return overrideUrlLoading(view, request?.url.toString())
    }
    override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
        receiveError(view)
    }
    @RequiresApi(23)
    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        receiveError(view)
    }

    @RequiresApi(23)
    override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
        Timber.tag("QQQ").d("%s", errorResponse?.statusCode)
        YandexMetrica.reportEvent("onReceivedHttpError " + errorResponse?.statusCode.toString())
        // Only status 401 leads to appExit, while every status code is logged and reported.
        if (errorResponse?.statusCode == HTTP_UNAUTHORIZED) {
            appExit(true)
        }
        try {
            errorResponse?.reasonPhrase
        } catch (e: IllegalArgumentException){
            YandexMetrica.reportEvent("reason Phrase is empty", e.toString())
        }
    }

    private fun receiveError(view: WebView?){
        if(view != null) {
            // about:blank is skipped because showErrorDialog loads it, and keeping it would make
            // retry reload the blank page.
            if (view.url != null && view.url != "about:blank") {
                url = view.url!!
            }
            // The dialog field being non-null stops repeated errors from stacking more dialogs;
            // closing the dialog in any way clears it.
            if (!context.isConnected() && dialog == null) {
                showErrorDialog(view)
            }
        }
    }

    private fun showErrorDialog(view: WebView){
        // Replaces the failed page behind the dialog with a blank one.
        view.loadUrl("about:blank")
        dialog = MaterialDialog(context).apply {
            message(text = "Отсутствует интернет-соединение")
            cornerRadius(6F)
            cancelOnTouchOutside(false)
            setOnDismissListener { dialog = null }
            positiveButton(text = "Попробовать снова") {
                view.loadUrl(url)
                // cancel also fires the dismiss listener, which clears dialog as well.
                dialog?.cancel()
                dialog = null
            }
            show()
        }
    }

    private fun overrideUrlLoading(view: WebView?, url: String?): Boolean{
        // This is an exact string match, so the same path with a query string misses it. Returning
        // false still lets the WebView load the page after appExit.
        if (url == "https://portal.example/welcome"){
            appExit(true)
            return false
        }
        // Any other host, including a null one, opens in an external app, if one can open it; only
        // the two portal hosts stay in the WebView.
        if(!Uri.parse(url).host.equals("portal.example") && !Uri.parse(url).host.equals("help.portal.example")){
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            try {
                context.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                Timber.e(e)
            }
            // True keeps the WebView from loading the link even when no app could open it.
            return true
        }
        return false
    }

    override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
        setItem(100)
        when(url){
            "https://portal.example/feed" -> setItem(0)
            "https://portal.example/people" -> setItem(1)
            "https://portal.example/post/create" -> setItem(2)
            "https://portal.example/notifications" -> setItem(3)
            "https://portal.example/chats" -> setItem(4)
        }
    }
}
