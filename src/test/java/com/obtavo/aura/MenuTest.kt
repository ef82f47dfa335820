/*
 * Tests the menu fragment that MainActivity shows over the web view. The stubbed info and status
 * answers feed the stored counts, the token and the share hash that the menu reads. Menu items
 * then load pages, share a link or log out.
 */
package com.obtavo.aura

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.core.view.isVisible
import com.obtavo.aura.storage.Prefs
import com.obtavo.aura.ui.main.MainActivity
import com.obtavo.aura.ui.start.StartActivity
import kotlinx.android.synthetic.main.activity_main.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class MenuTest : AppTest() {

    @Before
    fun signedIn() {
        Prefs.writeString(Prefs.SESSION_ID, "session_id=abc")
        Prefs.writeString(Prefs.CSRF_TOKEN, "token-1")
        // Info stores share hash ab12 and an invitation count of 5. Status reports 2 messages.
        serve(
            "/api/user/info/" to answer("""{"status":true,"data":{"share_hash":"ab12","invitations_count":5}}"""),
            "/api/user/status/" to answer("""{"status":true,"data":{"messages":2,"notifications":0}}""")
        )
    }

    private fun MainActivity.openMenu(): View {
        btn_menu.performClick()
        // commit() is asynchronous, so the transaction is run before the fragment's view is read.
        supportFragmentManager.executePendingTransactions()
        return supportFragmentManager.findFragmentById(R.id.menu_container)!!.requireView()
    }

    @Test
    fun exitLogsOutToStart() {
        val activity = open(MainActivity::class.java)
        // The info answer must have stored token-2, because the exit request is expected to carry
        // it.
        waitUntil { Prefs.getString(Prefs.CSRF_TOKEN) == "token-2" }
        val menu = activity.openMenu()
        menu.findViewById<Button>(R.id.btn_app_exit).performClick()
        dialogView().findViewById<Button>(R.id.btn_exit_ok).performClick()
        assertTrue(started(StartActivity::class.java).flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        // The exit request still sends the session it had, even though Prefs drops SESSION_ID on
        // logout.
        val exit = requestTo("/api/auth/exit/")
        assertEquals("session_id=abc", exit.getHeader("cookie"))
        assertEquals("token-2", exit.getHeader("x-csrf-token"))
        assertFalse(Prefs.contains(Prefs.SESSION_ID))
    }

    @Test
    fun itemsOpenPagesAndCountsShow() {
        // The menu shows the stored message count. Writing 0 later hides the count.
        Prefs.writeInt(Prefs.MESSAGES, 2)
        val activity = open(MainActivity::class.java)
        // The invitation count comes from the info answer, so the test waits for it before opening
        // the menu.
        waitUntil { Prefs.getInt(Prefs.INVITATION_COUNT) == 5 }
        var menu = activity.openMenu()
        assertEquals("5", menu.findViewById<TextView>(R.id.tv_count_of_adding_friends).text)
        assertEquals("2", menu.findViewById<TextView>(R.id.tv_messages_count).text)
        menu.findViewById<Button>(R.id.btn_history_of_actions).performClick()
        assertEquals("https://portal.example/feed/actions", shadowOf(activity.web_view_main).lastLoadedUrl)
        // A menu item goes through onSetWebView, which loads the page and closes the menu.
        assertFalse(activity.menu_container.isVisible)

        Prefs.writeInt(Prefs.MESSAGES, 0)
        menu = activity.openMenu()
        assertFalse(menu.findViewById<TextView>(R.id.tv_messages_count).isVisible)
        menu.findViewById<Button>(R.id.btn_support_center).performClick()
        // A full URL loads unchanged, without the host prefix.
        assertEquals("https://help.service.example/hc", shadowOf(activity.web_view_main).lastLoadedUrl)

        activity.openMenu().findViewById<View>(R.id.btn_add_friends).performClick()
        val share = shadowOf(activity).nextStartedActivity
        assertEquals("Поделиться через", share.getStringExtra(Intent.EXTRA_TITLE))
        val text = share.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        // The shared text shows the hash uppercased ("AB12") and ends with a link that uses it as
        // stored ("ab12").
        assertTrue(text.contains("AB12") && text.endsWith("/welcome/a/ab12"))
    }
}
