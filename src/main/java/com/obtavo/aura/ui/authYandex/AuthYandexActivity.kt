/*
 * Runs a Yandex OAuth sign-in inside a WebView and passes the redirect that carries the token to
 * AuthYandexViewModel. The view model's isUserAuth result drives navigation: true opens
 * MainActivity and false returns to StartActivity, and both clear the task. Both
 * shouldOverrideUrlLoading overloads go through overrideUrlLoading, and both onReceivedError
 * overloads go through receiveError. receiveError and the retry dialog share the url field. The
 * dialog field keeps at most one offline dialog open at a time.
 */
package com.obtavo.aura.ui.authYandex

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.os.Bundle
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import com.afollestad.materialdialogs.MaterialDialog
import com.obtavo.aura.R
import com.obtavo.aura.extensions.isConnected
import com.obtavo.aura.extensions.showSnackMessage
import com.obtavo.aura.ui.main.MainActivity
import com.obtavo.aura.ui.start.StartActivity
import com.obtavo.aura.webview.WebChromeClientMain
import org.koin.androidx.viewmodel.ext.android.viewModel
import timber.log.Timber

class AuthYandexActivity : AppCompatActivity(R.layout.activity_auth_yandex) {

    private val viewModel by viewModel<AuthYandexViewModel>()

    /**
     * Holds the last page that failed to load, other than about:blank, and the retry button
     * reloads it. It stays empty until the first error is recorded.
     */
    private var url: String = ""

    /**
     * Non-null while the offline dialog is open, and receiveError checks it before opening another
     * one.
     */
    private var dialog: MaterialDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (resources.getBoolean(R.bool.portrait_only)) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        initObservers(viewModel)

        initWebView()
        findViewById<WebView>(R.id.web_view_auth_yandex)
            .loadUrl("https://oauth.yandex.ru/authorize?response_type=token&client_id=YOUR_YANDEX_CLIENT_ID")
    }

    private fun initObservers(viewModel: AuthYandexViewModel) {
        viewModel.run {
            showNoConnection.observe(this@AuthYandexActivity, Observer {
                Timber.e("no connection")
            })
            errorMessage.observe(this@AuthYandexActivity, Observer {
                showSnackMessage(it)
            })
            isUserAuth.observe(this@AuthYandexActivity, Observer {
                if (it) {
                    startMainActivity()
                } else {
                    returnToStart()
                }
            })
            hasMissingData.observe(this@AuthYandexActivity, Observer {
                Timber.e("hasMissingData $it")
            })
        }
    }

    private fun initWebView() {
        findViewById<WebView>(R.id.web_view_auth_yandex).webViewClient = initWebViewClient()
        findViewById<WebView>(R.id.web_view_auth_yandex).webChromeClient = WebChromeClientMain(this)
        findViewById<WebView>(R.id.web_view_auth_yandex).settings.apply {
            javaScriptEnabled = true
            javaScriptCanOpenWindowsAutomatically = true
        }

        // Remote inspection of the WebView contents is turned on only when the app is built with
        // the debuggable flag.
        WebView.setWebContentsDebuggingEnabled(
            (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        )



        // Keeps the WebView's default user agent and adds AuraApp/1.5.3 after it.
        findViewById<WebView>(R.id.web_view_auth_yandex).settings.userAgentString =
            "${findViewById<WebView>(R.id.web_view_auth_yandex).settings.userAgentString} AuraApp/1.5.3"
    }

    private fun initWebViewClient(): WebViewClient {
        return object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                return overrideUrlLoading(url)
            }

            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                return overrideUrlLoading(request?.url.toString())
            }

            override fun onReceivedError(
                view: WebView?,
                errorCode: Int,
                description: String?,
                failingUrl: String?
            ) {
                receiveError(view)
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                receiveError(view)
            }
        }
    }

    private fun receiveError(view: WebView?) {
        view?.let {
            // Remember the last real page so it can be reloaded after a retry
            if (it.url != "about:blank") url = it.url
            // Errors that happen while online only record the url. A dialog opens only when the
            // device is offline and no dialog is already showing.
            if (!isConnected() && dialog == null) {
                showErrorDialog(it)
            }
        }
    }

    private fun overrideUrlLoading(url: String?): Boolean {
        url?.let {
            // The redirect to the feed carries the OAuth token in its fragment
            if (url.startsWith("https://app.example/feed")) {
                viewModel.handleLoginSuccess(it)
                // The WebView does not go on to the feed page itself.
                return true
            } else {
                findViewById<WebView>(R.id.web_view_auth_yandex).loadUrl(url)
            }
        }
        // For other links, returning false lets the WebView load the URL itself as well, so they
        // are also started by the explicit loadUrl above.
        return false
    }

    private fun returnToStart() {
        // Both exit paths clear the cache and destroy the WebView before starting the next
        // activity.
        findViewById<WebView>(R.id.web_view_auth_yandex).clearCache(true)
        findViewById<WebView>(R.id.web_view_auth_yandex).destroy()
        startActivity(Intent(this, StartActivity::class.java).apply {
            // Using CLEAR_TASK together with NEW_TASK leaves StartActivity as the only activity in
            // the task, so Back cannot return to this screen.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        })
        finish()
        showSnackMessage("Ошибка авторизации")
    }

    private fun startMainActivity() {
        findViewById<WebView>(R.id.web_view_auth_yandex).clearCache(true)
        findViewById<WebView>(R.id.web_view_auth_yandex).destroy()
        startActivity(Intent(this, MainActivity::class.java).apply {
            putExtra("first_enter", true)
            flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        })
        finish()
    }

    override fun onBackPressed() {
        // Back first steps through the WebView's history, and the activity only handles it when
        // there is no earlier page.
        if (findViewById<WebView>(R.id.web_view_auth_yandex).canGoBack())
            findViewById<WebView>(R.id.web_view_auth_yandex).goBack()
        else super.onBackPressed()
    }

    private fun showErrorDialog(view: WebView) {
        // The failed page is replaced with about:blank. receiveError never saves that address as
        // url, so retry still reloads the real page.
        view.loadUrl("about:blank")
        dialog = MaterialDialog(this).apply {
            message(text = "Отсутствует интернет-соединение")
            cornerRadius(literalDp = 6f)
            cancelOnTouchOutside(false)
            // Closing the dialog in any way, Back included, clears the dialog field, so a later
            // failure can open a new dialog; retry also reloads the saved page.
            setOnDismissListener { dialog = null }
            // Retry reloads the saved url and then closes the dialog, and a later offline error
            // can open a fresh one.
            positiveButton(text = "Попробовать снова") {
                view.loadUrl(url)
                dialog?.cancel()
                dialog = null
            }
        }
        dialog?.show()
    }
}
