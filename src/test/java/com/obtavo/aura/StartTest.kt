/*
 * Checks StartActivity's routing and footer. The buttons appear once the animation ends, a view
 * link is saved and the activity restarts itself, and a stored session without a link goes
 * straight to MainActivity. The footer's single clickable span opens TermsOfUseActivity, which
 * loads the agreement page.
 */
package com.obtavo.aura

import android.content.Intent
import android.net.Uri
import android.text.Spanned
import android.text.style.ClickableSpan
import androidx.core.view.isVisible
import com.obtavo.aura.storage.Prefs
import com.obtavo.aura.ui.main.MainActivity
import com.obtavo.aura.ui.start.StartActivity
import com.obtavo.aura.ui.start.TermsOfUseActivity
import kotlinx.android.synthetic.main.activity_start.*
import kotlinx.android.synthetic.main.activity_terms_of_use.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class StartTest : AppTest() {

    @Test
    fun startShowsButtonsAfterAnimationAndKeepsLink() {
        val start = Robolectric.buildActivity(StartActivity::class.java).setup().get()
        // The buttons stay hidden while the animation runs, so the test waits instead of asserting
        // at once.
        waitUntil { start.button_container.isVisible }

        // With a session stored, only the restarted copy goes on to the main screen.
        Prefs.writeString(Prefs.SESSION_ID, "session_id=abc")
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://portal.example/post/7"))
        val activity = Robolectric.buildActivity(StartActivity::class.java, link).setup().get()
        // The link's URL is stored under the same key the push flow uses, which the main screen
        // reads and clears.
        assertEquals("https://portal.example/post/7", Prefs.getString(Prefs.URL_FROM_PUSH))
        assertEquals(StartActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // nextStartedActivity removes each intent it returns, so null here means the link copy
        // started exactly one activity, the restart, and not MainActivity directly.
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun storedSessionOpensMain() {
        Prefs.writeString(Prefs.SESSION_ID, "session_id=abc")
        val activity = Robolectric.buildActivity(StartActivity::class.java).setup().get()
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun footerLinkOpensTerms() {
        val activity = Robolectric.buildActivity(StartActivity::class.java).setup().get()
        val text = activity.tv_footer_text.text as Spanned
        // single() requires exactly one clickable span in the footer text.
        val span = text.getSpans(0, text.length, ClickableSpan::class.java).single()
        assertEquals("пользовательское соглашение", text.substring(text.getSpanStart(span), text.getSpanEnd(span)))
        // Calling onClick directly acts as a tap on the span.
        span.onClick(activity.tv_footer_text)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(TermsOfUseActivity::class.java.name, intent.component!!.className)

        val terms = Robolectric.buildActivity(TermsOfUseActivity::class.java, intent).setup().get()
        assertEquals(
            "https://help.vendor.example/hc/ru/articles/360005007697",
            shadowOf(terms.web_view_terms_of_use).lastLoadedUrl
        )
    }
}
