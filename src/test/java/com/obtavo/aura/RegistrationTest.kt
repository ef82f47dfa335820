/*
 * Drives RegistrationActivity through three outcomes from queued server answers. An unknown phone
 * leads through a dialog to the code screen, with phone and password passed on. A wrong password
 * shows an accented error until the password is edited, and then a retry signs in. No connection
 * shows the error view.
 */
package com.obtavo.aura

import android.widget.Button
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import com.obtavo.aura.storage.Prefs
import com.obtavo.aura.ui.inputCode.InputPhoneCodeActivity
import com.obtavo.aura.ui.main.MainActivity
import com.obtavo.aura.ui.registration.RegistrationActivity
import kotlinx.android.synthetic.main.activity_auth_reg.*
import org.junit.Assert.assertEquals
import org.junit.Test

class RegistrationTest : AppTest() {

    /**
     * Fills both fields and presses the button; apply returns the activity so tests can inspect
     * its views.
     */
    private fun register() = open(RegistrationActivity::class.java).apply {
        et_create_account_phone.setText("+79991234567")
        et_create_account_password.setText("secret1")
        btn_registration.performClick()
    }

    @Test
    fun newPhoneGoesThroughTheDialogToTheCode() {
        enqueue(answer("""{"status":false,"errors":"USER_NOT_FOUND"}"""))
        register()
        dialogView().findViewById<Button>(R.id.btn_callback_ok).performClick()
        val intent = started(InputPhoneCodeActivity::class.java)
        assertEquals("+79991234567", intent.getStringExtra("phone"))
        assertEquals("secret1", intent.getStringExtra("password"))
    }

    @Test
    fun refusalIsShownUntilThePasswordChanges() {
        // Answers are used in order: the refusal for the first press, then the success with a
        // cookie for the retry.
        enqueue(answer("""{"status":false,"errors":"INVALID_PASSWORD"}"""), answer("""{"status":true}""", cookie = "session_id=r1; Path=/"))
        val activity = register()
        waitUntil { activity.tv_error.text == "Неправильный телефон или пароль" }
        assertEquals(ContextCompat.getColor(activity, R.color.colorAccent), activity.tv_error.currentTextColor)
        activity.et_create_account_password.setText("secret2")
        // Editing the password replaces the error with the length hint.
        assertEquals("от 6 символов", activity.tv_error.text)
        activity.btn_registration.performClick()
        started(MainActivity::class.java)
        // Only the cookie's name=value part is stored; "; Path=/" is dropped.
        assertEquals("session_id=r1", Prefs.getString(Prefs.SESSION_ID))
    }

    @Test
    fun offlineShowsErrorView() {
        setOnline(false)
        val activity = register()
        waitUntil { activity.view_error_registration.isVisible }
    }
}
