/*
 * Supplies top-level helpers and extension functions for form screens: length checks for phone and
 * password input, styling for error and enabled states, and TextWatcher hookups that re-run a
 * check on each edit and pass the result to a callback. After every change, the watchers put back
 * the neutral hint colour and background, which undoes what setErrorEditText applied. The other
 * helpers toggle visibility, show snackbars and toasts, show or hide the soft keyboard, and open a
 * share chooser for a link.
 */
package com.obtavo.aura.extensions

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.text.Editable
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.obtavo.aura.R
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

/**
 * Accepts lengths 10 through 13 inclusive. For example, a 9-character string fails and calls
 * setError, while a 13-character one passes. The boolean is returned whether or not setError ran.
 */
fun isPhoneValid(phone: String, setError: () -> Unit): Boolean {
    return (10..13).contains(phone.length).also {
        if (!it) setError.invoke()
    }
}

/**
 * Requires at least 6 characters, so "abcde" (5) fails and triggers setError.
 */
fun isPasswordValid(password: String,setError: () -> Unit): Boolean = (password.length > 5).also {
    if (!it) { setError.invoke() }
}

/**
 * Marks a field as invalid by tinting the hint with the accent colour and swapping in the error
 * frame background. The text watchers below reset both after the next edit.
 */
fun setErrorEditText(context: Context, editText: TextInputEditText, layout: TextInputLayout) {
    layout.setHintTextColor(ContextCompat.getColorStateList(context, R.color.colorAccent))
    editText.background = ContextCompat.getDrawable(context, R.drawable.btn_error_frame)
}

/**
 * Sets the enabled state and the text colour together, so a disabled button also looks greyed out.
 */
fun setEnableButton(context: Context, enable: Boolean, button: Button) {
    if (enable) {
        button.setTextColor(Color.WHITE)
        button.isEnabled = true
    } else {
        button.setTextColor(ContextCompat.getColor(context, R.color.gray))
        button.isEnabled = false
    }
}

inline fun EditText.onTextChangePhone(context: Context, editText: TextInputEditText, layout: TextInputLayout,crossinline isPhoneValid: (Boolean) -> Unit) {
    this.addTextChangedListener(object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            // Passes an empty error lambda, so this check only reports the boolean and never
            // styles the field.
            isPhoneValid.invoke(isPhoneValid(s.toString()){})
        }
        // Runs after every edit, so error styling disappears as soon as the user types.
        override fun afterTextChanged(s: Editable?) {
            layout.setHintTextColor(ContextCompat.getColorStateList(context, R.color.colorPrimary))
            editText.background =
                ContextCompat.getDrawable(
                    context,
                    R.drawable.btn_all_round_corner_gray_light
                )
        }
    })
}

inline fun EditText.onTextChangePassword(context: Context, editText: TextInputEditText, layout: TextInputLayout,
                                                crossinline isPasswordValid: (Boolean) -> Unit) {
    this.addTextChangedListener(object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            // Before the change, s still holds the old text. The callback therefore first gets the
            // validity of the previous value, then in onTextChanged the validity of the new one.
            isPasswordValid.invoke(isPasswordValid(s.toString()){})
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            isPasswordValid.invoke(isPasswordValid(s.toString()){})
        }

        override fun afterTextChanged(s: Editable?) {
            layout.setHintTextColor(ContextCompat.getColorStateList(context, R.color.colorPrimary))
            editText.background =
                ContextCompat.getDrawable(
                    context,
                    R.drawable.btn_all_round_corner_gray_light
                )
        }
    })
}

inline fun EditText.onTextChangePhoneCode(context: Context, editText: TextInputEditText,layout: TextInputLayout,crossinline isCodeValid: (Boolean) -> Unit) {
    this.addTextChangedListener(object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            // Valid only when exactly 4 characters are entered. s!! throws if the framework passes
            // null.
            isCodeValid.invoke(s!!.length == 4)
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            isCodeValid.invoke(s!!.length == 4)
        }

        override fun afterTextChanged(s: Editable?) {
            layout.setHintTextColor(ContextCompat.getColorStateList(context, R.color.colorPrimary))

            editText.background =
                ContextCompat.getDrawable(
                    context,
                    R.drawable.btn_all_round_corner_gray_light
                )
        }
    })
}


fun View.visible(visible: Boolean) {
    // Uses GONE rather than INVISIBLE, so a hidden view takes no layout space.
    this.visibility = if (visible) View.VISIBLE else View.GONE
}

fun Activity.showSnackMessage(message: String) {
    val span = SpannableStringBuilder()
    span.append(message)
    // Colours the whole message white, from index 0 to its full length.
    span.setSpan(
        ForegroundColorSpan(Color.WHITE),
        0,
        message.length,
        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
    )
    // Anchors the snackbar to the activity's root content view.
    Snackbar.make(findViewById(android.R.id.content), span, Snackbar.LENGTH_LONG).show()
}

fun Context.toast(message: CharSequence, duration: Int = Toast.LENGTH_LONG) =
    Toast.makeText(this, message, duration).show()

/**
 * Returns the result of hideSoftInputFromWindow, or false if getting or calling the input method
 * service throws a RuntimeException.
 */
fun View.hideKeyboard(): Boolean {
    try {
        val inputMethodManager = this.context
            .getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        return inputMethodManager.hideSoftInputFromWindow(this.windowToken, 0)
    } catch (ignored: RuntimeException) {
    }
    return false
}

fun View.showKeyboard() {
    // Requests focus first so the soft input has a target view.
    requestFocus()
    val manager = this.context
        .getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
    manager.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT)
}

fun Fragment.shareReferralLink(url: String?) {
    // A null url does nothing. Inside apply, this refers to the url string that becomes the shared
    // text.
    url?.apply {
        val sendIntent = Intent()
        sendIntent.action = Intent.ACTION_SEND
        sendIntent.putExtra(Intent.EXTRA_TEXT, this)
        sendIntent.type = "text/plain"
        startActivity(Intent.createChooser(sendIntent, getString(R.string.share_to)))
    }
}
