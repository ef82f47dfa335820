/*
 * Tests the phone-code screen. Opening it asks the server for a code at once, and confirming a
 * four-character code registers the phone and password with that code. Answers are queued in the
 * order the requests go out: get_code first, then register or the error replies.
 */
package com.obtavo.aura

import com.obtavo.aura.storage.Prefs
import com.obtavo.aura.ui.inputCode.InputPhoneCodeActivity
import com.obtavo.aura.ui.main.MainActivity
import kotlinx.android.synthetic.main.activity_enter_phone_code.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class InputCodeTest : AppTest() {

    private fun openCode() = open(
        InputPhoneCodeActivity::class.java,
        InputPhoneCodeActivity.newIntent(RuntimeEnvironment.getApplication(), "+79991234567", "secret1")
    )

    @Test
    fun asksForCodeThenRegistersWithIt() {
        // The first answer is for get_code and the second for register. Only the second sets a
        // session cookie.
        enqueue(answer("""{"status":true}"""), answer("""{"status":true}""", cookie = "session_id=new; Path=/"))
        val activity = openCode()
        // request() takes the get_code request the screen sent while opening.
        val ask = request()
        assertEquals("/api/auth/get_code/", ask.path)
        assertEquals("phone=%2B79991234567", ask.body.readUtf8())
        activity.et_enter_phone_code.setText("1234")
        activity.btn_accept_phone_code.performClick()
        started(MainActivity::class.java)
        val register = request()
        assertEquals("/api/auth/register/", register.path)
        // The body carries the phone, password and code in that order. The "+" is encoded as %2B.
        assertEquals("phone=%2B79991234567&password=secret1&code=1234", register.body.readUtf8())
        assertEquals("session_id=new", Prefs.getString(Prefs.SESSION_ID))
    }

    @Test
    fun serverCodesAreShownInWords() {
        // The first two error codes appear as their texts, while CODE_EXPIRED appears as the raw
        // code.
        enqueue(
            answer("""{"status":false,"errors":"PHONE_TOO_OFTEN"}"""),
            answer("""{"status":false,"errors":"INVALID_CODE"}"""),
            answer("""{"status":false,"errors":"CODE_EXPIRED"}""")
        )
        val activity = openCode()
        waitUntil { shows(activity, "Слишком частые запросы за короткий промежуток времени") }
        activity.et_enter_phone_code.setText("1234")
        activity.btn_accept_phone_code.performClick()
        waitUntil { shows(activity, "Неправильный код, попробуйте снова") }
        activity.btn_accept_phone_code.performClick()
        waitUntil { shows(activity, "CODE_EXPIRED") }
    }

    @Test
    fun onlyFourCharactersAreACode() {
        // This answers only the get_code request sent on open.
        enqueue(answer("{}"))
        val activity = openCode()
        request()
        activity.et_enter_phone_code.setText("123")
        assertFalse(activity.btn_accept_phone_code.isEnabled)
        // performClick calls the listener even on a disabled button. So the short code marks the
        // field but sends nothing.
        activity.btn_accept_phone_code.performClick()
        assertEquals(R.drawable.btn_error_frame, shadowOf(activity.et_enter_phone_code.background).createdFromResId)
        activity.et_enter_phone_code.setText("12345")
        assertFalse(activity.btn_accept_phone_code.isEnabled)
        activity.et_enter_phone_code.setText("1234")
        assertTrue(activity.btn_accept_phone_code.isEnabled)
        settle()
        // Three and five characters are rejected and four is accepted, and the only request is
        // get_code.
        assertEquals(1, server.requestCount)
    }
}
