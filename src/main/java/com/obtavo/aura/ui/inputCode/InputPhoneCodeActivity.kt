/*
 * Drives the screen where the user types a four-digit code sent to their phone and submits it
 * together with the phone and password passed in by newIntent. In onCreate it first wires the
 * view-model observers, then asks the view model to send a code, then attaches the submit
 * handlers: the Enter key, the accept button and the retry button. Both submit paths check the
 * code length and then call startEnter. The view model answers only through LiveData: a progress
 * flag, a no-connection flag, error text turned into a snackbar message by showError, and a
 * success flag that opens MainActivity.
 */
package com.obtavo.aura.ui.inputCode

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.KeyEvent
import androidx.appcompat.app.AppCompatActivity
import com.obtavo.aura.R
import com.obtavo.aura.extensions.hideKeyboard
import com.obtavo.aura.extensions.onTextChangePhoneCode
import com.obtavo.aura.extensions.setEnableButton
import com.obtavo.aura.extensions.setErrorEditText
import com.obtavo.aura.extensions.showSnackMessage
import com.obtavo.aura.extensions.visible
import com.obtavo.aura.ui.main.MainActivity
import kotlinx.android.synthetic.main.activity_enter_phone_code.*
import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * The layout id goes to the superclass constructor, which inflates it during super.onCreate, so
 * the synthetic view references below can be used after that call.
 */
class InputPhoneCodeActivity : AppCompatActivity(R.layout.activity_enter_phone_code) {
    /**
     * Koin provides the view model; it is scoped to this activity and survives configuration
     * changes.
     */
    private val viewModel: InputPhoneCodeViewModel by viewModel()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A boolean resource decides per configuration whether the screen is locked to portrait.
        if (resources.getBoolean(R.bool.portrait_only)) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        initObservers(viewModel)

        // Both extras are null if the activity was started without newIntent; then no code is
        // requested and neither submit path does anything.
        val phone = intent.getStringExtra(PHONE)
        val password = intent.getStringExtra(PASSWORD)
        // Runs each time onCreate runs.
        phone?.let { viewModel.getPhoneCode(phone) }

        // Acts only on the Enter key's down event, so one press submits once; it returns true even
        // when validation fails, so the field does not act on that Enter itself.
        et_enter_phone_code.setOnKeyListener { view, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN &&
                keyCode == KeyEvent.KEYCODE_ENTER
            ) {
                view.hideKeyboard()
                if (isPhoneCodeValid() &&
                    phone != null &&
                    password != null
                ) {
                    viewModel.startEnter(
                        phone,
                        password,
                        et_enter_phone_code.text.toString()
                    )
                }
                return@setOnKeyListener true
            }
            // Any other key is left to the field's default handling.
            false
        }

        // Same validation and submit as the Enter key.
        btn_accept_phone_code.setOnClickListener { view ->
            view.hideKeyboard()
            if (isPhoneCodeValid() &&
                phone != null &&
                password != null
            ) {
                viewModel.startEnter(
                    phone,
                    password,
                    et_enter_phone_code.text.toString()
                )
            }
        }

        // Requests a new code for the same phone.
        btn_try_again.setOnClickListener { view ->
            view.hideKeyboard()
            phone?.let { viewModel.getPhoneCode(it) }
        }

        // The extension reports whether the accept button should be enabled; setEnableButton
        // applies that state.
        et_enter_phone_code.onTextChangePhoneCode(
            this,
            et_enter_phone_code,
            et_layout_enter_phone_code
        ) { isEnable ->
            setEnableButton(this, isEnable, btn_accept_phone_code)
        }
    }

    private fun initObservers(viewModel: InputPhoneCodeViewModel) {
        viewModel.isStartRegistration.observe(this) { bool ->
            if (bool) {
                // Opening MainActivity with "first_enter" set and the task cleared means Back
                // cannot return to this screen.
                val intent = Intent(this, MainActivity::class.java)
                intent.putExtra("first_enter", true)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                startActivity(intent)
            }
        }

        viewModel.showNoConnection.observe(this) { bool ->
            view_error_input_auth_code.visible(bool)
        }

        // Server error codes are turned into readable text before the snackbar shows them.
        viewModel.errorMessage.observe(this) { errorMessage ->
            showSnackMessage(showError(errorMessage))
        }

        viewModel.showProgressBar.observe(this) { visible ->
            progress_bar_enter_code.visible(visible)
        }
    }

    /**
     * Maps known server error codes to fixed user-facing messages; any other string is returned
     * unchanged, so "PHONE_INVALID" becomes its message while "UNKNOWN" is shown as "UNKNOWN".
     */
    private fun showError(error: String): String {
        return when (error) {
            PHONE_TOO_OFTEN -> "Слишком частые запросы за короткий промежуток времени"
            PHONE_IP_TOO_OFTEN -> "Слишком частые запросы за короткий промежуток времени"
            INVALID_PARAMS -> "Ошибка, попробуйте позже"
            PHONE_INVALID -> "Неверный телефон"
            PHONE_LIMIT_EXCEEDED -> "Превышен лимит попыток"
            PHONE_IP_LIMIT_EXCEEDED -> "Превышен лимит попыток"
            else -> error
        }
    }

    private fun isPhoneCodeValid(): Boolean {
        // Only an exact length of 4 passes: "123" or "12345" marks the field with an error and
        // returns false. The !! assumes the field's text is never null.
        return if (et_enter_phone_code.text!!.length == 4) {
            true
        } else {
            setErrorEditText(
                this,
                et_enter_phone_code,
                et_layout_enter_phone_code
            )

            false
        }
    }

    companion object {
        private const val PHONE = "phone"
        private const val PASSWORD = "password"
        private const val PHONE_TOO_OFTEN = "PHONE_TOO_OFTEN"
        private const val PHONE_IP_TOO_OFTEN = "PHONE_IP_TOO_OFTEN"
        private const val PHONE_INVALID = "PHONE_INVALID"
        private const val PHONE_LIMIT_EXCEEDED = "PHONE_LIMIT_EXCEEDED"
        private const val PHONE_IP_LIMIT_EXCEEDED = "PHONE_IP_LIMIT_EXCEEDED"
        private const val INVALID_PARAMS = "INVALID_PARAMS"

        /**
         * The only documented way to start this screen; the keys match the ones read in onCreate.
         */
        fun newIntent(context: Context, phone: String, password: String): Intent {
            return Intent(context, InputPhoneCodeActivity::class.java).apply {
                putExtra(PHONE, phone)
                putExtra(PASSWORD, password)
            }
        }
    }
}
