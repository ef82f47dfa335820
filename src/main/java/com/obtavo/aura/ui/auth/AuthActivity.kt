/*
 * Runs a phone-and-password sign-in screen: the submit button, the Enter key on the password field
 * and the retry button pass the typed phone and password to AuthViewModel.startAuth. Results come
 * back through LiveData watched in initObservers, which shows a snackbar, marks a field, opens a
 * registration dialog leading to InputPhoneCodeActivity, or swaps the task for MainActivity. The
 * text-change callbacks share isPhoneCorrect and isPasswordCorrect: they enable the submit button
 * only when both are true and disable it when either turns false. A separate dialog offers to open
 * a web page for password recovery.
 */
package com.obtavo.aura.ui.auth

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.view.KeyEvent
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.text.bold
import androidx.core.text.color
import androidx.lifecycle.Observer
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.obtavo.aura.R
import com.obtavo.aura.extensions.hideKeyboard
import com.obtavo.aura.extensions.isPasswordValid
import com.obtavo.aura.extensions.isPhoneValid
import com.obtavo.aura.extensions.onTextChangePassword
import com.obtavo.aura.extensions.onTextChangePhone
import com.obtavo.aura.extensions.setEnableButton
import com.obtavo.aura.extensions.setErrorEditText
import com.obtavo.aura.extensions.showKeyboard
import com.obtavo.aura.extensions.showSnackMessage
import com.obtavo.aura.extensions.visible
import com.obtavo.aura.ui.inputCode.InputPhoneCodeActivity
import com.obtavo.aura.ui.main.MainActivity
import kotlinx.android.synthetic.main.activity_auth_telephone.*
import org.koin.androidx.viewmodel.ext.android.viewModel
import timber.log.Timber

class AuthActivity : AppCompatActivity(R.layout.activity_auth_telephone) {
    private val viewModel by viewModel<AuthViewModel>()
    /**
     * Written by the phone callback and read by the password callback before it enables the
     * button, and the same holds the other way round for isPasswordCorrect.
     */
    var isPhoneCorrect = false
    var isPasswordCorrect = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The lock comes from a boolean resource, so it can differ by resource configuration.
        if (resources.getBoolean(R.bool.portrait_only)) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        // The observers use this activity as their owner, so a recreated activity gets the current
        // LiveData values again.
        initObservers(viewModel)

        // Only the ACTION_DOWN half of Enter submits, so one key press sends one request, not two.
        // Returning true consumes Enter; other keys return false so typing goes on as normal.
        et_password.setOnKeyListener { v, keyCode, event ->
            if ((event.action == KeyEvent.ACTION_DOWN) &&
                (keyCode == KeyEvent.KEYCODE_ENTER)
            ) {
                v.hideKeyboard()
                // When input fails, startAuth is not called, and isInputValid marks the failing
                // field instead.
                if (isInputValid()) viewModel.startAuth(
                    et_phone.text.toString(),
                    et_password.text.toString()
                )
                true
            } else {
                false
            }
        }

        btn_accept_phone_and_password.setOnClickListener {
            it.hideKeyboard()
            if (isInputValid()) viewModel.startAuth(
                et_phone.text.toString(),
                et_password.text.toString()
            )
        }

        btn_try_again.setOnClickListener {
            it.hideKeyboard()
            // Sends the current field contents again without running isInputValid.
            viewModel.startAuth(et_phone.text.toString(), et_password.text.toString())
        }

        // Trace: the phone becomes valid while isPasswordCorrect is false, so nothing is enabled
        // yet. When the password later becomes valid, the check at the password callback sees
        // isPhoneCorrect true and enables the button.
        et_phone.onTextChangePhone(this, et_phone, et_layout_phone) { isCorrect ->
            if (isCorrect) {
                isPhoneCorrect = true
                if (isPasswordCorrect) setEnableButton(this, true, btn_accept_phone_and_password)
            } else {
                isPhoneCorrect = false
                setEnableButton(this, false, btn_accept_phone_and_password)
            }
        }

        et_password.onTextChangePassword(this, et_password, et_layout_password) { isCorrect ->
            if (isCorrect) {
                isPasswordCorrect = true
                if (isPhoneCorrect) setEnableButton(this, true, btn_accept_phone_and_password)
            } else {
                isPasswordCorrect = false
                setEnableButton(this, false, btn_accept_phone_and_password)
            }
        }

        forgotPasswordFlow()

        // Checks only when focus leaves a non-empty field, so passing through an empty field marks
        // no error.
        et_phone.setOnFocusChangeListener { _, hasFocus ->
            val phone = et_phone.text.toString()
            if (!hasFocus && phone.isNotEmpty()) isPhoneValid(phone) { setError("phone") }
        }

        et_password.setOnFocusChangeListener { _, hasFocus ->
            val password = et_password.text.toString()
            if (!hasFocus && password.isNotEmpty()) isPasswordValid(password) { setError("password") }
        }

    }

    override fun onResume() {
        super.onResume()
        // The phone field gets the keyboard each time the screen resumes, and onPause hides it
        // again.
        et_phone.showKeyboard()
    }

    override fun onPause() {
        super.onPause()
        et_phone.hideKeyboard()
    }

    private fun initObservers(viewModel: AuthViewModel) {

        // The message is handed straight to the snackbar.
        viewModel.errorMessage.observe(this, Observer {
            showSnackMessage(it)
        })
        // Only true marks the password field. False leaves any existing error mark as it is.
        viewModel.isInvalidPassword.observe(this, Observer { isError ->
            if (isError) {
                setErrorEditText(
                    this,
                    et_password, et_layout_password
                )
            }
        })
        viewModel.isUserNotFound.observe(this, Observer { isError ->
            if (isError) {
                // Reset once shown, so that a recreated screen does not show the dialog again.
                viewModel.isUserNotFound.value = false
                startRegistration(et_phone.text.toString(), et_password.text.toString())
            }
        })
        // NEW_TASK together with CLEAR_TASK removes every activity in the task, so Back from
        // MainActivity cannot return here. The "first_enter" extra is always true on this path.
        viewModel.isUserAuth.observe(this, Observer { isUserAuth ->
            if (isUserAuth) {
                val intent = Intent(this, MainActivity::class.java).apply {
                    putExtra("first_enter", true)
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                }
                startActivity(intent)
                finish()
            }
        })
        // The error view follows the value both ways: shown on true, hidden on false.
        viewModel.showNoConnection.observe(this, Observer { isShow ->
            view_error_enter_by_phone.visible(isShow)
        })
        viewModel.showProgressBar.observe(this, Observer { showLoading ->
            progress_bar_auth.visible(showLoading)
        })
    }

    /**
     * The OK button opens InputPhoneCodeActivity with the same phone and password and then closes
     * the dialog. This activity stays open underneath, and Cancel only closes the dialog.
     */
    private fun startRegistration(phone: String, password: String) {
        val dialog = MaterialDialog(this).show {
            cornerRadius(18f)
            customView(R.layout.dialog_create_account)
        }
        // The newline sits inside the coloured span, so only the number is blue and the rest of
        // the text starts on the next line.
        val explanationText = SpannableStringBuilder()
            .append("Номер ")
            .color(Color.BLUE) { append("$phone\n") }
            .append("не зарегистрирован.\nХотите зарегистрироваться?")
        val view = dialog.getCustomView()
        val tvExplanation = view.findViewById<TextView>(R.id.tv_number_not_register)
        tvExplanation.text = explanationText
        val okBtn = view.findViewById<Button>(R.id.btn_number_not_register_ok)
        okBtn.setOnClickListener {
            startActivity(InputPhoneCodeActivity.newIntent(this@AuthActivity, phone, password))
            dialog.cancel()
        }
        val cancelBtn =
            view.findViewById<Button>(R.id.btn_number_not_register_cancel)
        cancelBtn.setOnClickListener { dialog.cancel() }
    }

    /**
     * Because && short-circuits, the password is checked, and its field marked, only when the
     * phone passes. Example: with both fields invalid, only the phone field gets an error.
     */
    private fun isInputValid(): Boolean {
        val phoneNumber = et_phone.text.toString()
        val password = et_password.text.toString()
        return isPhoneValid(phoneNumber) { setError("phone") } &&
            isPasswordValid(password) { setError("password") }
    }

    /**
     * Matches the literal keys passed by the validation callbacks. Any other string does nothing.
     */
    fun setError(input: String) {
        when (input) {
            "phone" -> setErrorEditText(this, et_phone, et_layout_phone)
            "password" -> setErrorEditText(
                this,
                et_password,
                et_layout_password
            )
        }
    }

    /**
     * Builds a new dialog on each click rather than keeping one.
     */
    private fun forgotPasswordFlow() {
        tv_forgot_password.setOnClickListener {
            val dialog = MaterialDialog(this).show {
                cornerRadius(18f)
                customView(R.layout.dialog_forgor_password)
            }

            val explanationText = SpannableStringBuilder()
                .append("Восстановление пароля доступно на сайте ")
                .bold { append("vendor-site.example") }
            val view = dialog.getCustomView()
            val tvExplanation =
                view.findViewById<TextView>(R.id.tv_forgot_password_explanation_text)
            tvExplanation.text = explanationText

            val okBtn =
                view.findViewById<Button>(R.id.btn_forgot_password_ok)
            okBtn.setOnClickListener {
                // NEW_TASK lets the browser open in its own task.
                Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor-site.example/")).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    // Prefer Chrome, fall back to any app that can open the link
                    try {
                        // The first attempt targets one browser package. The catch below retries
                        // with any app that handles the link.
                        setPackage("com.android.chrome")
                        startActivity(this)
                    } catch (ex: ActivityNotFoundException) {
                        // Clearing the package lets any app that handles the link resolve the
                        // intent. If none exists, the link is not opened.
                        setPackage(null)
                        try {
                            startActivity(this)
                        } catch (e: ActivityNotFoundException) {
                            Timber.e(e)
                        }
                    }
                }
                // The dialog closes whether or not a browser opened, because both launch failures
                // are caught inside the block.
                dialog.cancel()
            }

            val cancelBtn =
                view.findViewById<Button>(R.id.btn_forgot_password_cancel)
            cancelBtn.setOnClickListener { dialog.cancel() }
        }
    }
}
