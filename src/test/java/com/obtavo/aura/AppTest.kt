package com.obtavo.aura

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.webkit.WebView
import org.robolectric.RuntimeEnvironment
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.getCustomView
import com.obtavo.aura.storage.Prefs
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.concurrent.TimeUnit

/** Runs the app in Robolectric against a MockWebServer that the api_url setting points at. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val server = MockWebServer()

    @Before
    fun startServer() {
        server.start()
        // Written before any activity opens, so the Retrofit single, made on first use, points at
        // the mock server.
        Prefs.writeString("api_url", server.url("/").toString())
        // The main screen asks for the location when it may not read it; the user has allowed it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    @After
    fun stop() {
        // Stopping Koin makes the next test build new singles, which read its own server's
        // api_url.
        stopKoin()
        server.shutdown()
    }

    /**
     * Every answer carries a fresh CSRF token, "token-2", and the tests expect it to be stored.
     */
    fun answer(body: String, code: Int = 200, cookie: String? = null): MockResponse =
        MockResponse().setResponseCode(code).setBody(body).addHeader("x-csrf-token", "token-2")
            .apply { cookie?.let { addHeader("set-cookie", it) } }

    fun enqueue(vararg responses: MockResponse) = responses.forEach { server.enqueue(it) }

    /**
     * This waits at most 5 seconds; the !! fails the test if no request came.
     */
    fun request(): RecordedRequest = server.takeRequest(5, TimeUnit.SECONDS)!!

    /** Answers each path with its answer, and anything else with an empty object. */
    fun serve(vararg answers: Pair<String, MockResponse>) {
        server.dispatcher = object : Dispatcher() {
            // Matched on the full path, query included; any other path gets "{}" with status 200.
            override fun dispatch(request: RecordedRequest) = answers.toMap()[request.path] ?: answer("{}")
        }
    }

    /** A sign-in request as the server took it (stored token token-1), and the session kept from its answer. */
    fun assertSignedIn(path: String, body: String, cookie: String) {
        val request = requestTo(path)
        assertEquals(body, request.body.readUtf8())
        assertEquals("token-1", request.getHeader("x-csrf-token"))
        assertEquals("token-2", Prefs.getString(Prefs.CSRF_TOKEN))
        // The API session is the cookie up to the first ";", so "session_id=abc; Path=/" becomes
        // "session_id=abc". The web view keeps the whole cookie.
        assertEquals(cookie.substringBefore(";"), Prefs.getString(Prefs.SESSION_ID))
        assertEquals(cookie, Prefs.getString(Prefs.SESSION_ID_WV))
    }

    private val taken = mutableListOf<RecordedRequest>()

    /** The first request to the path, whatever came before it. */
    fun requestTo(path: String): RecordedRequest {
        // Requests taken but not yet matched stay in taken, so checks need not follow the order
        // the requests were sent in.
        while (taken.none { it.path == path }) taken.add(request())
        return taken.first { it.path == path }.also { taken.remove(it) }
    }

    /** Runs the main looper until the check holds: requests answer on other threads. */
    fun waitUntil(check: () -> Boolean) {
        // Each round idles the main looper, where LiveData and view updates run, for at most 10
        // seconds.
        val end = System.currentTimeMillis() + 10_000
        while (!check()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /** Lets answers that are on their way arrive, so that a count can be read as final. */
    fun settle() = repeat(30) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }

    fun <T : Activity> open(activity: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(activity, intent).setup().get()

    /** Waits for the next activity that the app starts, and checks which it is. */
    fun started(activity: Class<*>): Intent {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // Peek first, so the intent is still there for nextStartedActivity below.
        waitUntil { app.peekNextStartedActivity() != null }
        return app.nextStartedActivity.also { assertEquals(activity.name, it.component?.className) }
    }

    fun dialogView(): View {
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        return (ShadowDialog.getLatestDialog() as MaterialDialog).getCustomView()
    }

    fun setOnline(online: Boolean) {
        val manager = RuntimeEnvironment.getApplication()
            .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Go offline before going online: online restores the network saved here.
        if (!online) saved = manager.activeNetworkInfo
        shadowOf(manager).setActiveNetworkInfo(if (online) saved else null)
    }

    /** An offline error shows the dialog; once it is closed with Back, the next error shows a new one. */
    fun assertOfflineDialogShowsAgainAfterBack(web: WebView, url: String) {
        val client = shadowOf(web).webViewClient
        client.onReceivedError(web, -2, "offline", url)
        // The first dialog is kept so the second error can be shown to open a different one.
        val closed = ShadowDialog.getLatestDialog()
        closed.onBackPressed()
        settle()
        client.onReceivedError(web, -2, "offline", url)
        assertNotSame(closed, ShadowDialog.getLatestDialog())
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    /** Whether the screen shows the text, in a view or a snackbar. */
    fun shows(activity: Activity, text: String): Boolean {
        // A depth-first search of the view tree for a TextView with exactly this text.
        fun find(view: View): Boolean = (view as? android.widget.TextView)?.text?.toString() == text ||
            (view as? android.view.ViewGroup)?.let { group -> (0 until group.childCount).any { find(group.getChildAt(it)) } } == true
        return find(activity.window.decorView)
    }

    private var saved: android.net.NetworkInfo? = null
}
