/*
 * Logs a user in by phone and password and reports the outcome through LiveData flags.
 * checkIsPhoneExist runs the request on an IO thread, delivers results on the main thread and
 * shows the progress bar meanwhile. Each reply refreshes the CSRF token in Prefs, and a successful
 * login also saves the session cookie there.
 */
package com.obtavo.aura.ui.registration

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

class RegistrationViewModel(private val apiAura: ApiAura) : BaseViewModel() {

    /**
     * Only showNoConnection and showProgressBar are ever set back to false here; the other flags
     * are only ever set to true.
     */
    val isUserAuth = MutableLiveData<Boolean>()
    val isInvalidPassword = MutableLiveData<Boolean>()
    val isUserNotFound = MutableLiveData<Boolean>()
    val showNoConnection = MutableLiveData<Boolean>()
    val errorMessage = MutableLiveData<String>()
    private var retryCount = 0
    val showProgressBar = MutableLiveData<Boolean>()

    fun checkIsPhoneExist(
        phone: String, password: String
    ) {

        // retry(2) resubscribes only to the request above it, so a thrown error gets two more
        // tries while doOnSubscribe and doFinally below run just once and the progress bar toggles
        // once.
        val disposable = apiAura.authorization(
            phone,
            password,
            Prefs.getString("csrf-token") ?: ""
        )
            .subscribeOn(Schedulers.io())
            .retry(2)
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                showProgressBar.value = true
            }
            .doFinally {
                showProgressBar.value = false
            }
            .subscribe({
                showNoConnection.value = false
                // Written on every reply, so a reply without the header leaves an empty token,
                // which the next call then sends.
                Prefs.writeString(
                    "csrf-token",
                    it.headers()["x-csrf-token"] ?: ""
                )
                it.body()?.let { auth ->
                    if (auth.isAuth) {
                        // session_id_wv keeps the whole cookie with its attributes, session_id
                        // only the part before the first semicolon, e.g. "session_id=abc; Path=/"
                        // gives "session_id=abc".
                        it.headers().values("set-cookie").forEach { session ->
                            if (session.contains("session_id")) {
                                Prefs.writeString("session_id_wv", session)
                                Prefs.writeString(
                                    "session_id",
                                    session.split(";").first()
                                )
                            }
                        }
                        isUserAuth.value = true
                    } else {
                        // Only the exact USER_NOT_FOUND code selects isUserNotFound; any other
                        // value, null included, counts as a wrong password.
                        when (auth.errors) {
                            USER_NOT_FOUND -> isUserNotFound.value = true
                            else -> isInvalidPassword.value = true
                        }
                    }
                }
                // Repeat the request on forbidden or timeout responses, a limited number of times
                if ((it.code() == HTTP_FORBIDDEN || it.code() == HTTP_CLIENT_TIMEOUT) && retryCount <= 2) {
                    // retryCount passes at 0, 1 and 2 and is kept across calls, so at most three
                    // repeats run in the view model's life, each a new subscription with its own
                    // progress bar cycle.
                    retryCount++
                    checkIsPhoneExist(phone, password)
                }
            }) {
                when (it) {
                    is NoConnectivityException -> {
                        showNoConnection.value = true
                    }
                    else -> {
                        errorMessage.value = it.errorMessage()
                    }
                }
            }
        connect(disposable)
    }

    companion object {
        private const val USER_NOT_FOUND = "USER_NOT_FOUND"
    }
}
