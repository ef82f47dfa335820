/*
 * Drives the phone-and-password sign-in screen against MockWebServer answers. Each test queues the
 * server's replies, fills the fields and clicks, then uses AppTest's helpers to wait for the next
 * activity, a dialog or a shown text. The cases cover success, refusals, being offline, repeated
 * 403s, field checks and the forgot-password link.
 */
package com.obtavo.aura

import android.content.Intent
import android.widget.Button
import android.widget.TextView
import androidx.core.view.isVisible
import com.obtavo.aura.storage.Prefs
import com.obtavo.aura.ui.auth.AuthActivity
import com.obtavo.aura.ui.inputCode.InputPhoneCodeActivity
import com.obtavo.aura.ui.main.MainActivity
import kotlinx.android.synthetic.main.activity_auth_telephone.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class AuthTest : AppTest() {

    /**
     * The default phone is form-encoded in request bodies as "%2B79991234567".
     */
    private fun signIn(phone: String = "+79991234567", password: String = "secret1") =
        open(AuthActivity::class.java).apply {
            et_phone.setText(phone)
            et_password.setText(password)
            btn_accept_phone_and_password.performClick()
        }

    /**
     * A field counts as marked when its background was built from the error frame drawable.
     */
    private fun marked(view: TextView) = shadowOf(view.background).createdFromResId == R.drawable.btn_error_frame

    @Test
    fun signInStoresSessionAndOpensMain() {
        // The stored token-1 must go out as the request header. The answer's token-2 must replace
        // it.
        Prefs.writeString(Prefs.CSRF_TOKEN, "token-1")
        enqueue(answer("""{"status":true}""", cookie = "session_id=abc; Path=/"))
        signIn()
        val intent = started(MainActivity::class.java)
        // The cookie "session_id=abc; Path=/" is kept twice: as "session_id=abc" (the part before
        // ";") in SESSION_ID, and whole in SESSION_ID_WV.
        assertSignedIn("/api/auth/auth_password/", "phone=%2B79991234567&password=secret1", "session_id=abc; Path=/")
        assertTrue(intent.getBooleanExtra("first_enter", false))
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
    }

    @Test
    fun unknownPhoneOffersRegistration() {
        enqueue(answer("""{"status":false,"errors":"USER_NOT_FOUND"}"""))
        signIn()
        val dialog = dialogView()
        assertTrue(dialog.findViewById<TextView>(R.id.tv_number_not_register).text.contains("+79991234567"))
        dialog.findViewById<Button>(R.id.btn_number_not_register_ok).performClick()
        val intent = started(InputPhoneCodeActivity::class.java)
        assertEquals("+79991234567", intent.getStringExtra("phone"))
        assertEquals("secret1", intent.getStringExtra("password"))
    }

    @Test
    fun refusalsMarkThePasswordOrTellTheUser() {
        // The two answers are used in order, one per click.
        enqueue(answer("""{"status":false,"errors":"INVALID_PASSWORD"}"""), answer("""{"status":false,"errors":"PHONE_INVALID"}"""))
        val activity = signIn()
        // INVALID_PASSWORD marks the password field, while PHONE_INVALID shows a text instead.
        waitUntil { marked(activity.et_password) }
        activity.btn_accept_phone_and_password.performClick()
        waitUntil { shows(activity, "Невалидные параметры") }
    }

    @Test
    fun offlineShowsErrorViewAndTryAgainResends() {
        setOnline(false)
        val activity = signIn()
        waitUntil { activity.view_error_enter_by_phone.isVisible }
        // The offline check in the HTTP client stops the call before it is sent.
        assertEquals(0, server.requestCount)
        setOnline(true)
        enqueue(answer("""{"status":true}""", cookie = "session_id=abc"))
        activity.btn_try_again.performClick()
        started(MainActivity::class.java)
        assertFalse(activity.view_error_enter_by_phone.isVisible)
    }

    @Test
    fun forbiddenIsSentAgainAtMostThreeTimes() {
        // All five answers are 403. The first send plus three resends makes 4. settle() then gives
        // a fifth request time to appear, so the count can be read as final.
        repeat(5) { enqueue(answer("{}", code = 403)) }
        signIn()
        waitUntil { server.requestCount == 4 }
        settle()
        assertEquals(4, server.requestCount)
    }

    @Test
    fun fieldsGateTheButtonAndAreMarkedOnFocusLoss() {
        val activity = open(AuthActivity::class.java)
        activity.et_phone.setText("+79991234567")
        activity.et_password.setText("secret1")
        assertTrue(activity.btn_accept_phone_and_password.isEnabled)
        // "12345" has five characters, so the button turns off. In the next steps, "123456" is
        // enough for the password, but the phone "999123456" still keeps the button off.
        activity.et_password.setText("12345")
        assertFalse(activity.btn_accept_phone_and_password.isEnabled)
        activity.et_password.setText("123456")
        activity.et_phone.setText("999123456")
        assertFalse(activity.btn_accept_phone_and_password.isEnabled)
        // Losing focus marks only the invalid field, the phone. The six-character password stays
        // unmarked.
        activity.et_phone.onFocusChangeListener.onFocusChange(activity.et_phone, false)
        assertTrue(marked(activity.et_phone))
        assertFalse(marked(activity.et_password))
    }

    @Test
    fun forgotPasswordOpensTheSite() {
        val activity = open(AuthActivity::class.java)
        activity.tv_forgot_password.performClick()
        dialogView().findViewById<Button>(R.id.btn_forgot_password_ok).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://vendor-site.example/", intent.dataString)

        // With no app to open the link, the screen stays.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        activity.tv_forgot_password.performClick()
        dialogView().findViewById<Button>(R.id.btn_forgot_password_ok).performClick()
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
