/*
 * Tests the main screen with a session already stored. Several requests go out at once in no fixed
 * order, so the server answers by path and requestTo picks a request by its path. Tests act on the
 * WebView through Robolectric's shadow clients and check the loaded URL, the tabs, the dialogs,
 * the started activities and the stored prefs.
 */
package com.obtavo.aura

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebResourceResponse
import androidx.core.view.isVisible
import com.obtavo.aura.storage.Prefs
import com.obtavo.aura.ui.main.MainActivity
import com.obtavo.aura.ui.start.StartActivity
import com.obtavo.aura.webview.WebChromeClientMain
import kotlinx.android.synthetic.main.activity_main.*
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

class MainTest : AppTest() {

    @Before
    fun signedIn() {
        // SESSION_ID holds the cookie as sent in API headers, and SESSION_ID_WV holds the form
        // with Path for the web view.
        Prefs.writeString(Prefs.SESSION_ID, "session_id=abc")
        Prefs.writeString(Prefs.SESSION_ID_WV, "session_id=abc; Path=/")
        Prefs.writeString(Prefs.CSRF_TOKEN, "token-1")
    }

    @Test
    fun opensFeedWithSessionAndShowsCounters() {
        // The info answer's headers are held back for one second, so the first status poll still
        // goes out with the old session. Paths not listed here get "{}".
        serve(
            "/api/user/info/" to answer("""{"status":true,"data":{"share_hash":"abc12","invitations_count":4}}""", cookie = "session_id=new; Path=/")
                .setHeadersDelay(1, TimeUnit.SECONDS),
            "/api/user/status/" to answer("""{"status":true,"data":{"messages":2,"notifications":3}}""")
        )
        val activity = open(MainActivity::class.java)
        assertEquals("https://portal.example/feed", shadowOf(activity.web_view_main).lastLoadedUrl)
        // The stored session is already in the WebView's cookie store when the feed opens.
        assertTrue(CookieManager.getInstance().getCookie("https://social-app.example/").contains("session_id=abc"))
        val info = requestTo("/api/user/info/")
        // API calls carry the cookie from SESSION_ID and the stored CSRF token.
        assertEquals("session_id=abc", info.getHeader("cookie"))
        assertEquals("token-1", info.getHeader("x-csrf-token"))
        // The counts arrive asynchronously, so the test waits for the chats badge before reading
        // either badge.
        waitUntil { activity.tv_badge_chats.isVisible }
        assertEquals("3", activity.tv_badge_notifications.text)
        assertEquals("2", activity.tv_badge_chats.text)
        // The message count is also stored in Prefs.
        assertEquals(2, Prefs.getInt(Prefs.MESSAGES))
        assertEquals("abc12", Prefs.getString(Prefs.SHARE_HASH))
        assertEquals(4, Prefs.getInt(Prefs.INVITATION_COUNT))
        // The next poll carries the session that the info answer left.
        requestTo("/api/user/status/")
        assertEquals("session_id=new", requestTo("/api/user/status/").getHeader("cookie"))
    }

    @Test
    fun pageFromPushOpensOnce() {
        Prefs.writeString(Prefs.URL_FROM_PUSH, "https://portal.example/post/9")
        val activity = open(MainActivity::class.java)
        assertEquals("https://portal.example/post/9", shadowOf(activity.web_view_main).lastLoadedUrl)
        // The key is gone after the first open, so the push page is not opened again.
        assertFalse(Prefs.contains(Prefs.URL_FROM_PUSH))
    }

    @Test
    fun tabsOpenTheirPagesAndFollowThePageShown() {
        val activity = open(MainActivity::class.java)
        val web = activity.web_view_main
        activity.tab_people.performClick()
        assertEquals("https://portal.example/people", shadowOf(web).lastLoadedUrl)
        // A history update picks the tab: /chats selects tab_chats and deselects the others. In
        // the next check, /user matches no tab and deselects all.
        shadowOf(web).webViewClient.doUpdateVisitedHistory(web, "https://portal.example/chats", false)
        assertTrue(activity.tab_chats.isSelected)
        assertFalse(activity.tab_people.isSelected)
        shadowOf(web).webViewClient.doUpdateVisitedHistory(web, "https://portal.example/user", false)
        assertFalse(activity.tab_chats.isSelected)
    }

    @Test
    fun linkThatNoAppOpensLeavesThePage() {
        val web = open(MainActivity::class.java).web_view_main
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        // true means the WebView does not load the link itself, so the current page stays.
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, "https://other.example/"))
    }

    @Test
    fun offlineDialogShowsAgainAfterBack() {
        val web = open(MainActivity::class.java).web_view_main
        setOnline(false)
        assertOfflineDialogShowsAgainAfterBack(web, "https://portal.example/feed")
        // An offline error replaces the page with about:blank.
        assertEquals("about:blank", shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun unauthorizedPageLogsOut() {
        val web = open(MainActivity::class.java).web_view_main
        // A 401 for the page starts the logout: SESSION_ID is removed and StartActivity starts
        // with CLEAR_TASK.
        shadowOf(web).webViewClient.onReceivedHttpError(web, null, WebResourceResponse("text/html", "utf-8", 401, "Unauthorized", null, null))
        assertTrue(started(StartActivity::class.java).flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertFalse(Prefs.contains(Prefs.SESSION_ID))
    }

    @Test
    fun chosenFilesReachThePage() {
        val activity = open(MainActivity::class.java)
        val received = mutableListOf<Array<Uri>?>()
        // A new callback is set for every choice, because onActivityResult clears it after
        // answering. 301 is REQUEST_FILE_CHOOSER.
        val choose = { code: Int, data: Intent? ->
            MainActivity.uploadMessage = ValueCallback { received.add(it) }
            val chooser = Intent(Intent.ACTION_CHOOSER)
            activity.startActivityForResult(chooser, 301)
            shadowOf(activity).receiveResult(chooser, code, data)
        }
        val one = Uri.parse("content://media/1")
        val two = Uri.parse("content://media/2")
        // The four choices are a single pick, two clip items, the camera photo with no data, and a
        // cancel. They give [one], [one, two], [two] and null.
        choose(Activity.RESULT_OK, Intent().setData(one))
        choose(Activity.RESULT_OK, Intent().apply { clipData = ClipData.newRawUri("", one).apply { addItem(ClipData.Item(two)) } })
        MainActivity.mCurrentPhotoUri = two
        choose(Activity.RESULT_OK, null)
        choose(Activity.RESULT_CANCELED, null)
        assertArrayEquals(arrayOf(one), received[0])
        assertArrayEquals(arrayOf(one, two), received[1])
        assertArrayEquals(arrayOf(two), received[2])
        assertNull(received[3])
        assertNull(MainActivity.uploadMessage)
    }

    @Test
    fun microphoneIsGrantedToThePageOnlyWhenAllowed() {
        val activity = open(MainActivity::class.java)
        val answers = mutableListOf<String>()
        // This fake request records what the activity answers: either "grant" with the resource or
        // "deny".
        val request = object : PermissionRequest() {
            override fun getOrigin() = Uri.parse("https://portal.example/")
            override fun getResources() = arrayOf(RESOURCE_AUDIO_CAPTURE)
            override fun grant(resources: Array<out String>?) { answers.add("grant ${resources?.single()}") }
            override fun deny() { answers.add("deny") }
        }
        shadowOf(activity.web_view_main).webChromeClient.onPermissionRequest(request)
        // The chrome client asked for the microphone with REQUEST_RECORD_AUDIO, so both results
        // below reach the same pending request.
        assertEquals(WebChromeClientMain.REQUEST_RECORD_AUDIO, shadowOf(activity).lastRequestedPermission.requestCode)
        val audio = arrayOf(Manifest.permission.RECORD_AUDIO)
        activity.onRequestPermissionsResult(WebChromeClientMain.REQUEST_RECORD_AUDIO, audio, intArrayOf(PackageManager.PERMISSION_GRANTED))
        activity.onRequestPermissionsResult(WebChromeClientMain.REQUEST_RECORD_AUDIO, audio, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(listOf("grant ${PermissionRequest.RESOURCE_AUDIO_CAPTURE}", "deny"), answers)
    }

    @Test
    fun locationAndDeviceInfoAreSent() {
        val app = RuntimeEnvironment.getApplication()
        // AppTest already grants fine location, so sendLocation reads this cached GPS fix right
        // away.
        val location = Location(LocationManager.GPS_PROVIDER).apply { latitude = 55.75; longitude = 37.62 }
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
            .setLastKnownLocation(LocationManager.GPS_PROVIDER, location)
        open(MainActivity::class.java)
        val coords = requestTo("/api/user/coords/")
        // The coordinates are sent as a form body: lat=55.75&lon=37.62.
        assertEquals("lat=55.75&lon=37.62", coords.body.readUtf8())
        assertEquals("session_id=abc", coords.getHeader("cookie"))
        val device = requestTo("/api/device/").body.readUtf8()
        // device_id may be any string. The other two ids must each be 36 characters of hex digits
        // and dashes.
        assertTrue(device, Regex("""\{"device_id":"[^"]*","idfa_gaid":"[0-9a-f-]{36}","appmetrica_device_id":"[0-9a-f-]{36}"}""").matches(device))
    }
}
