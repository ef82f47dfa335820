/*
 * Feeds URLs straight into AuthYandexActivity's WebViewClient to test sign-in. A redirect carrying
 * an access token in its fragment is exchanged with the server. Success opens MainActivity as a
 * first entry, while a refusal or a bodiless error returns to StartActivity. A load error shows a
 * dialog only when offline, and the dialog's button reloads the failed page.
 */
package com.obtavo.aura

import android.webkit.WebView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.obtavo.aura.storage.Prefs
import com.obtavo.aura.ui.authYandex.AuthYandexActivity
import com.obtavo.aura.ui.main.MainActivity
import com.obtavo.aura.ui.start.StartActivity
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class YandexTest : AppTest() {

    private fun redirect(): WebView {
        val web = open(AuthYandexActivity::class.java).findViewById<WebView>(R.id.web_view_auth_yandex)
        // The token sits in the URL fragment after '#'; the sign-in check below expects it sent as
        // token=tok123.
        shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, "https://app.example/feed#access_token=tok123&token_type=bearer")
        return web
    }

    @Test
    fun redirectSignsInAndOpensMain() {
        Prefs.writeString(Prefs.CSRF_TOKEN, "token-1")
        enqueue(answer("""{"status":true}""", cookie = "session_id=ya; Path=/"))
        val web = redirect()
        assertTrue(web.settings.javaScriptEnabled)
        assertTrue(web.settings.userAgentString.endsWith(" AuraApp/1.5.3"))
        assertTrue(started(MainActivity::class.java).getBooleanExtra("first_enter", false))
        assertSignedIn("/api/auth/oauth/", "token=tok123", "session_id=ya; Path=/")
    }

    @Test
    fun refusalOrAnswerWithoutBodyReturnsToStart() {
        // Answers are used in order, one per redirect: first a refusal, then a 500 with no body.
        enqueue(answer("""{"status":false}"""), MockResponse().setResponseCode(500))
        redirect()
        started(StartActivity::class.java)
        redirect()
        started(StartActivity::class.java)
    }

    @Test
    fun offlineErrorShowsDialogWhoseButtonReloads() {
        val web = open(AuthYandexActivity::class.java).findViewById<WebView>(R.id.web_view_auth_yandex)
        val client = shadowOf(web).webViewClient
        // A URL without a token is loaded in the web view unchanged.
        client.shouldOverrideUrlLoading(web, "https://passport.example/login")
        assertEquals("https://passport.example/login", shadowOf(web).lastLoadedUrl)
        // The same error code is reported online and offline, so only connectivity decides whether
        // the dialog appears.
        client.onReceivedError(web, -2, "online", "https://passport.example/login")
        assertEquals(null, ShadowDialog.getLatestDialog())
        setOnline(false)
        client.onReceivedError(web, -2, "offline", "https://passport.example/login")
        // While offline the failed page is replaced by a blank one, and the positive button later
        // loads the failed URL again.
        assertEquals("about:blank", shadowOf(web).lastLoadedUrl)
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        assertTrue(dialog.isShowing)
        dialog.getActionButton(WhichButton.POSITIVE).performClick()
        assertEquals("https://passport.example/login", shadowOf(web).lastLoadedUrl)

        assertOfflineDialogShowsAgainAfterBack(web, "https://passport.example/login")
    }
}
