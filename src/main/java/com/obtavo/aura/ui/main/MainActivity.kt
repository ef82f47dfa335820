/*
 * Shows the signed-in site in one WebView, with five tabs, a slide-in menu fragment and two count
 * badges. onCreate does the setup: it wires the web view's callbacks, opens a push page or the
 * feed, observes the view model's counts and starts the user-info, device and location requests.
 * Each resume polls the user status and each pause calls removeNotificationRequest. Results from
 * file choosers and permission dialogs come back through the companion fields, which outlive any
 * one activity instance.
 */
package com.obtavo.aura.ui.main

import android.Manifest
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.obtavo.aura.R
import com.obtavo.aura.entity.UserLocation
import com.obtavo.aura.extensions.setBaseSettings
import com.obtavo.aura.extensions.visible
import com.obtavo.aura.storage.Prefs
import com.obtavo.aura.ui.menu.MenuFragment
import com.obtavo.aura.ui.menu.SetWebViewFromFragment
import com.obtavo.aura.ui.start.StartActivity
import com.obtavo.aura.webview.WebChromeClientMain
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_main.*
import org.koin.androidx.viewmodel.ext.android.viewModel
import timber.log.Timber

class MainActivity : AppCompatActivity(R.layout.activity_main), SetWebViewFromFragment {

    private val viewModel by viewModel<MainViewModel>()

    /**
     * Lazy because the synthetic views exist only after onCreate sets the layout. The order
     * matches PAGES, so tabs[i] opens PAGES[i].
     */
    private val tabs by lazy { listOf(tab_feed, tab_people, tab_post, tab_notifications, tab_chats) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (resources.getBoolean(R.bool.portrait_only)) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        // The first callback logs out when given true. The second gets a tab index and selects
        // only that tab, so an index that matches no tab deselects them all.
        web_view_main.setBaseSettings(this, { if (it) logout() }, { item ->
            tabs.forEachIndexed { index, tab -> tab.isSelected = index == item }
        })
        viewModel.setSession()
        // A page from a push or a link opens once, in place of the feed.
        val urlFromPush = Prefs.getString(Prefs.URL_FROM_PUSH)
        Prefs.remove(Prefs.URL_FROM_PUSH)
        web_view_main.loadUrl(if (urlFromPush.isNullOrEmpty()) "$HOST/feed" else urlFromPush)

        // Tabs go through onSetWebView, so tab_people (index 1) loads HOST + "/people" and also
        // closes the menu.
        tabs.forEachIndexed { index, tab -> tab.setOnClickListener { onSetWebView(PAGES[index]) } }
        btn_menu.setOnClickListener {
            menu_container.visible(true)
            // replace keeps at most one MenuFragment in the container, however many times the
            // button is tapped.
            supportFragmentManager.beginTransaction().replace(R.id.menu_container, MenuFragment()).commit()
        }

        viewModel.countNotification.observe(this) { showBadge(tv_badge_notifications, it) }
        viewModel.countMessages.observe(this) { showBadge(tv_badge_chats, it) }
        viewModel.errorMessage.observe(this) { Timber.e(it) }
        viewModel.getUserInfo()
        sendDeviceInfo()
        sendLocation()
    }

    override fun onResume() {
        super.onResume()
        viewModel.getUserStatus()
    }

    override fun onPause() {
        super.onPause()
        viewModel.removeNotificationRequest()
    }

    private fun showBadge(badge: TextView, count: Int) {
        // The text is set even for 0, but the badge is shown only for positive counts.
        badge.text = count.toString()
        badge.visible(count > 0)
    }

    private fun sendDeviceInfo() {
        // ANDROID_ID can be null, and then "" is sent.
        val androidId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID) ?: ""
        // The advertising id is read off the main thread, as its service requires.
        Single.fromCallable { AdvertisingIdClient.getAdvertisingIdInfo(this).id }
            .subscribeOn(Schedulers.io())
            .subscribe({ viewModel.determineYandexMetricId(androidId, it) }, { Timber.e(it) })
    }

    private fun sendLocation() {
        // Without the permission, the screen asks for it and returns. onRequestPermissionsResult
        // calls this again once it is granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), REQUEST_LOCATION)
            return
        }
        val manager = getSystemService(LOCATION_SERVICE) as LocationManager
        // This checks only enabled providers and takes the first one with a cached fix. With none,
        // nothing is sent. A GPS fix at 55.75/37.62 becomes UserLocation(55.75, 37.62).
        manager.getProviders(true).mapNotNull { manager.getLastKnownLocation(it) }.firstOrNull()?.let {
            viewModel.sendLocation(UserLocation(it.latitude, it.longitude))
        }
    }

    private fun logout() {
        // The session is dropped before StartActivity is launched. CLEAR_TASK then removes this
        // screen from the back stack.
        Prefs.remove(Prefs.SESSION_ID)
        startActivity(Intent(this, StartActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        })
        finish()
    }

    private fun closeMenu() {
        menu_container.visible(false)
        // findFragmentById is null when the menu was never opened, so nothing is removed.
        supportFragmentManager.findFragmentById(R.id.menu_container)?.let {
            supportFragmentManager.beginTransaction().remove(it).commit()
        }
    }

    override fun onSetWebView(url: String) {
        when {
            // The menu logs out itself; the screen only stops its work.
            url == "exit" -> {
                viewModel.removeNotificationRequest()
                web_view_main.stopLoading()
                return
            }
            url.startsWith("/") -> web_view_main.loadUrl(HOST + url)
            else -> web_view_main.loadUrl(url)
        }
        closeMenu()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the file chooser's result is handled here.
        if (requestCode != REQUEST_FILE_CHOOSER) return
        val clipData = data?.clipData
        // Checked in order: a cancel gives null, then several picks (clipData), then a single
        // pick, then the camera's photo. For example, clip items one and two give [one, two]. If
        // no photo URI is set, the result is null.
        val result = when {
            resultCode != RESULT_OK -> null
            clipData != null -> Array(clipData.itemCount) { clipData.getItemAt(it).uri }
            data?.data != null -> arrayOf(data.data!!)
            // The camera writes to mCurrentPhotoUri and returns no data.
            else -> mCurrentPhotoUri?.let { arrayOf(it) }
        }
        uploadMessage?.onReceiveValue(result)
        // Cleared so each callback is answered once; the next chooser needs a new uploadMessage.
        uploadMessage = null
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first result counts. An empty array, as when the dialog is dismissed, counts as
        // denied.
        val granted = grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED
        when (requestCode) {
            // On a grant, the page gets exactly the resources it asked for.
            WebChromeClientMain.REQUEST_RECORD_AUDIO ->
                if (granted) myRequest?.grant(myRequest?.resources) else myRequest?.deny()
            REQUEST_LOCATION -> if (granted) sendLocation()
        }
    }

    override fun onBackPressed() {
        // Back first closes the menu, then steps back through the web history, and only then
        // leaves the screen.
        when {
            menu_container.isVisible -> closeMenu()
            web_view_main.canGoBack() -> web_view_main.goBack()
            else -> super.onBackPressed()
        }
    }

    companion object {
        private const val HOST = "https://portal.example"
        /**
         * Public, unlike REQUEST_LOCATION. MainTest starts its chooser with the same value written
         * as 301.
         */
        const val REQUEST_FILE_CHOOSER = 301
        private const val REQUEST_LOCATION = 302
        private val PAGES = listOf("/feed", "/people", "/post/create", "/notifications", "/chats")

        var uploadMessage: ValueCallback<Array<Uri>>? = null
        var myRequest: PermissionRequest? = null
        var mCurrentPhotoUri: Uri? = null
    }
}
