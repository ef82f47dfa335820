/*
 * Runs the two network calls of the phone-code step: sending a code to a phone, and registering
 * with phone, password and that code. Both calls read the stored CSRF token, run on the IO
 * scheduler, resubscribe up to twice on error and deliver results on the main thread. After each
 * response they save the token from the response headers for the next call. Outcomes reach the
 * screen only through the four LiveData fields, and each subscription is passed to connect from
 * BaseViewModel.
 */
package com.obtavo.aura.ui.inputCode

import androidx.lifecycle.MutableLiveData
import com.obtavo.aura.api.ApiAura
import com.obtavo.aura.api.NoConnectivityException
import com.obtavo.aura.extensions.errorMessage
import com.obtavo.aura.storage.Prefs
import com.obtavo.aura.ui.BaseViewModel
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.net.HttpURLConnection.HTTP_CLIENT_TIMEOUT
import java.net.HttpURLConnection.HTTP_FORBIDDEN
import timber.log.Timber

/**
 * Observed by InputPhoneCodeActivity; ApiAura is supplied through the constructor.
 */
class InputPhoneCodeViewModel(private val apiAura: ApiAura) : BaseViewModel() {
    val isStartRegistration = MutableLiveData<Boolean>()
    val errorMessage = MutableLiveData<String>()
    val showNoConnection = MutableLiveData<Boolean>()
    val showProgressBar = MutableLiveData<Boolean>()

    /**
     * Counts re-requests made after a 403 or 408 response. The counters only grow, so over this
     * view model's lifetime each path re-requests at most three times (at counts 0, 1 and 2).
     */
    private var retryCountGetPhoneCode = 0
    private var retryCountEnter = 0

    fun getPhoneCode(phone: String) {
        // Falls back to an empty token when none has been stored yet.
        val csrfToken = Prefs.getString("csrf-token") ?: ""
        // retry(2) acts only on error signals such as network failures, giving up to three
        // attempts; an HTTP error status arrives as a normal Response in the success branch.
        val disposable = apiAura.getPhoneCode(phone, csrfToken)
            .subscribeOn(Schedulers.io())
            .retry(2)
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { showProgressBar.value = true }
            .doFinally { showProgressBar.value = false }
            .subscribe({ response ->
                showNoConnection.value = false
                // The stored token is overwritten on every response, with an empty string when the
                // header is missing.
                val token = response.headers()["x-csrf-token"] ?: ""
                Prefs.writeString("csrf-token", token)

                response.body()?.let {
                    // A body with errors sets the error text; a body without errors is only
                    // logged.
                    if (it.errors != null) {
                        errorMessage.value = response.body()?.errors
                    } else {
                        Timber.e("Auth cancel")
                    }
                }
                // On 403 or 408 the request is started again as a new subscription, limited by
                // retryCountGetPhoneCode.
                if (response.code() == HTTP_FORBIDDEN || response.code() == HTTP_CLIENT_TIMEOUT) {
                    if (retryCountGetPhoneCode <= 2) {
                        retryCountGetPhoneCode += 1
                        getPhoneCode(phone)
                    }
                }
            }, { error ->
                if (error is NoConnectivityException) {
                    // A missing connection shows the error view instead of a message; other
                    // failures become text through the errorMessage extension.
                    showNoConnection.value = true
                } else {
                    errorMessage.value = error.errorMessage()
                }
            })
        connect(disposable)
    }

    fun startEnter(phone: String, password: String, code: String) {
        val csrfToken = Prefs.getString("csrf-token") ?: ""
        val disposable = apiAura.registration(phone, password, code, csrfToken)
            .subscribeOn(Schedulers.io())
            .retry(2)
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { showProgressBar.value = true }
            .doFinally { showProgressBar.value = false }
            .subscribe({ response ->
                showNoConnection.value = false
                val token = response.headers()["x-csrf-token"] ?: ""
                Prefs.writeString("csrf-token", token)

                response.body()?.let {
                    if (it.isAuth) {
                        // Every Set-Cookie header containing "session_id" is stored twice: the
                        // whole string, and its name=value part before the first ';'. For
                        // "session_id=abc; Path=/" that is "session_id=abc".
                        val cookies = response.headers().values("set-cookie")
                        for (string in cookies) {
                            if (string.contains("session_id")) {
                                Prefs.writeString("session_id_wv", string)
                                Prefs.writeString(
                                    "session_id",
                                    string.split(";").first()
                                )
                            }
                        }
                        isStartRegistration.value = true
                    } else if (it.errors == INVALID_CODE) {
                        errorMessage.value = "Неправильный код, попробуйте снова"
                    } else {
                        errorMessage.value = it.errors
                    }
                }

                // On 403 or 408 this path requests a new code, not a repeat of the registration,
                // and counts it in retryCountEnter.
                if (response.code() == HTTP_FORBIDDEN || response.code() == HTTP_CLIENT_TIMEOUT) {
                    if (retryCountEnter <= 2) {
                        retryCountEnter += 1
                        getPhoneCode(phone)
                    }
                }
            }, { e ->
                if (e is NoConnectivityException) {
                    // Same failure handling as in getPhoneCode.
                    showNoConnection.value = true
                } else {
                    errorMessage.value = e.errorMessage()
                }
            })
        connect(disposable)
    }

    companion object {
        /**
         * Server error code for a wrong confirmation code, compared with the response's errors
         * field.
         */
        private const val INVALID_CODE = "INVALID_CODE"
    }
}
