/*
 * Runs a registration screen that takes a phone number and password, checks them as they are
 * typed, when a field loses focus and on submit, then asks RegistrationViewModel whether the phone
 * already exists. The two correctness flags are written by the text-change callbacks and together
 * decide whether the registration button is enabled. The keyboard action, the registration button
 * and the retry button all call checkIsPhoneExist. LiveData observers, registered in onCreate
 * before any listener, turn the view model's answers into navigation, a dialog, an inline error, a
 * snackbar, the no-connection view or the progress bar.
 */
package com.obtavo.aura.ui.registration

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.inputmethod.EditorInfo
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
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
import kotlinx.android.synthetic.main.activity_auth_reg.*
import org.koin.androidx.viewmodel.ext.android.viewModel

class RegistrationActivity : AppCompatActivity(R.layout.activity_auth_reg) {

    private val viewModel: RegistrationViewModel by viewModel()
    /**
     * Last result from the password text-change callback; the button is enabled only while this
     * and isPhoneCorrect are both true.
     */
    private var isPasswordCorrect = false
    private var isPhoneCorrect = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The orientation is locked only when the portrait_only boolean resource is true;
        // otherwise the system default applies.
        if (resources.getBoolean(R.bool.portrait_only)) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        initObservers(viewModel)

        et_create_account_password.setOnEditorActionListener { v, actionId, _ ->
            if ((actionId and EditorInfo.IME_MASK_ACTION) != 0) {
                v.hideKeyboard()
                if (isInputValid()) {
                    viewModel.checkIsPhoneExist(et_create_account_phone.text.toString(),
                            et_create_account_password.text.toString())
                }
                return@setOnEditorActionListener true
            }
            return@setOnEditorActionListener false
        }

        btn_registration.setOnClickListener {
            it.hideKeyboard()
            if (isInputValid()) {
                viewModel.checkIsPhoneExist(
                    et_create_account_phone.text.toString(),
                    et_create_account_password.text.toString()
                )
            }
        }

        // Unlike the other two submit paths, retry skips isInputValid and sends the fields exactly
        // as they are.
        btn_try_again.setOnClickListener {
            it.hideKeyboard()
            viewModel.checkIsPhoneExist(
                et_create_account_phone.text.toString(),
                et_create_account_password.text.toString()
            )
        }

        // Enabling needs the other flag too, but disabling is unconditional. For example, if the
        // phone turns valid while the password is invalid, the button stays off until the password
        // callback reports true.
        et_create_account_phone.onTextChangePhone(this, et_create_account_phone, et_layout_create_account_phone) { correct ->
            if (correct) {
                isPhoneCorrect = true
                if (isPasswordCorrect) {
                    setEnableButton(this, true, btn_registration)
                }
            } else {
                isPhoneCorrect = false
                setEnableButton(this, false, btn_registration)
            }
        }

        et_create_account_password.onTextChangePassword(this, et_create_account_password, et_layout_create_account_password) { correct ->
            if (correct) {
                isPasswordCorrect = true
                if (isPhoneCorrect) {
                    setEnableButton(this, true, btn_registration)
                }
            } else {
                isPasswordCorrect = false
                setEnableButton(this, false, btn_registration)
            }
        }

        // Any edit of the password resets the hint line back to the length requirement
        et_create_account_password.addTextChangedListener(object : TextWatcher {
            // This also runs after programmatic text changes, and it replaces the credentials
            // error set by the isInvalidPassword observer.
            override fun afterTextChanged(s: Editable?) {
                tv_error.text = "от 6 символов"
                tv_error.setTextColor(ContextCompat.getColor(this@RegistrationActivity, R.color.gray))
                tv_error.gravity = Gravity.END
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }
        })

        // Only a non-empty phone is checked on focus loss, so an empty field gets no error until
        // submit.
        et_create_account_phone.setOnFocusChangeListener { _, hasFocus ->
            val phone: String = et_create_account_phone.text.toString()

            if (!hasFocus) {
                if (phone.isNotEmpty()) {

                    isPhoneValid(phone) {
                        setError("phone")
                    }
                }
            }
        }

        // Same rule as the phone field: an empty password is left unmarked when focus leaves it.
        et_create_account_password.setOnFocusChangeListener{ _, hasFocus ->
            val password: String = et_create_account_password.text.toString()

            if (!hasFocus) {
                if (password.isNotEmpty()) {
                    isPasswordValid(password) {
                        setError("password")
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The keyboard opens on the phone field each time the screen resumes and is hidden again
        // in onPause.
        et_create_account_phone.showKeyboard()
    }

    override fun onPause() {
        super.onPause()
        et_create_account_phone.hideKeyboard()
    }

    private fun initObservers(vm: RegistrationViewModel) {
        vm.isUserAuth.observe(this, {
            if (it) {
                val intent = Intent(this, MainActivity::class.java)
                intent.putExtra("first_enter", true)
                // NEW_TASK together with CLEAR_TASK empties the task, so Back from MainActivity
                // cannot return to registration.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                startActivity(intent)
            }
        })

        vm.isUserNotFound.observe(this, {
            if (it) {
                // Reset once shown, so that a recreated screen does not show the dialog again.
                vm.isUserNotFound.value = false
                showDialog()
            }
        })

        // The error line turns accent-coloured and start-aligned here; the next password edit
        // restores the grey, end-aligned length hint.
        vm.isInvalidPassword.observe(this, {
            if (it) {
                setErrorEditText(this, et_create_account_password, et_layout_create_account_password)
                tv_error.text = "Неправильный телефон или пароль"
                tv_error.setTextColor(ContextCompat.getColor(this@RegistrationActivity, R.color.colorAccent))
                tv_error.gravity = Gravity.START
            }
        })

        vm.errorMessage.observe(this, {
            // Every emitted message is shown as a snackbar, with no reset after showing.
            showSnackMessage(it)
        })

        vm.showNoConnection.observe(this, {
            view_error_registration.visible(it)
        })

        vm.showProgressBar.observe(this, {
            progress_bar_registration.visible(it)
        })
    }

    /**
     * Builds a rounded dialog from dialog_callback; its buttons are looked up after show() returns
     * the inflated custom view.
     */
    private fun showDialog() {
        val dialog = MaterialDialog(this)
                .apply {
                    cornerRadius(18F)
                }
        dialog.customView(R.layout.dialog_callback)
        dialog.show()
        val view = dialog.getCustomView()

        view.findViewById<Button>(R.id.btn_callback_ok).setOnClickListener {
            // The phone and password are read when OK is tapped, not when the dialog opened, so
            // edits made meanwhile are passed to the code-input screen.
            startActivity(InputPhoneCodeActivity.newIntent(this, et_create_account_phone.text.toString(), et_create_account_password.text.toString()))
            dialog.cancel()
        }

        view.findViewById<Button>(R.id.btn_callback_cancel).setOnClickListener {
            dialog.cancel()
        }
    }

    /**
     * Because && short-circuits, an invalid phone stops the check before the password is
     * validated. With a bad phone and a bad password, only the phone field is marked.
     */
    private fun isInputValid(): Boolean {
        val phone: String = et_create_account_phone.text.toString()
        val password: String = et_create_account_password.text.toString()

        return isPhoneValid(phone) {
            setError("phone")
        } && isPasswordValid(password) {
            setError("password")
        }
    }

    /**
     * Only the keys "phone" and "password" mark a field; any other value does nothing.
     */
    fun setError(value: String) {
        when(value) {
            "phone" -> {
                setErrorEditText(this, et_create_account_phone, et_layout_create_account_phone)
            }
            "password" -> {
                setErrorEditText(this, et_create_account_password, et_layout_create_account_password)
            }
        }
    }
}
