/*
 * Logs in with phone and password, sending the stored CSRF token, and reports the outcome through
 * LiveData fields the UI observes. The request runs on the IO scheduler and its result arrives on
 * the main thread, where the returned CSRF token and session cookie are saved to Prefs for later
 * requests. A 403 or 408 reply runs startAuth again, with a retry counter that persists across
 * calls.
 */
package com.obtavo.aura.ui.auth

import androidx.lifecycle.MutableLiveData

import com.obtavo.aura.api.ApiAura
import com.obtavo.aura.api.NoConnectivityException
import com.obtavo.aura.extensions.errorMessage
import com.obtavo.aura.storage.Prefs
import com.obtavo.aura.storage.Prefs.CSRF_TOKEN
import com.obtavo.aura.storage.Prefs.SESSION_ID
import com.obtavo.aura.storage.Prefs.SESSION_ID_WV
import com.obtavo.aura.ui.BaseViewModel

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.net.HttpURLConnection.HTTP_CLIENT_TIMEOUT
import java.net.HttpURLConnection.HTTP_FORBIDDEN

class AuthViewModel(private val apiAura: ApiAura) : BaseViewModel() {

    /**
     * Counts re-sends after a 403 or 408 reply and is never reset, so across the view model's
     * lifetime values 0, 1 and 2 pass the check and at most three retries happen.
     */
    private var retryCount = 0

    companion object {
        private const val INVALID_PASSWORD = "INVALID_PASSWORD"
        private const val USER_NOT_FOUND = "USER_NOT_FOUND"
    }

    val isUserAuth = MutableLiveData<Boolean>()
    val isInvalidPassword = MutableLiveData<Boolean>()
    val isUserNotFound = MutableLiveData<Boolean>()
    val errorMessage = MutableLiveData<String>()
    val showNoConnection = MutableLiveData<Boolean>()
    val showProgressBar = MutableLiveData<Boolean>()

    fun startAuth(phone: String, password: String) {
        val csrfToken = Prefs.getString(CSRF_TOKEN) ?: ""
        connect(apiAura.authorization(phone, password, csrfToken).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread()).doOnSubscribe {
                showProgressBar.value = true
            }.doOnEvent { _, _ ->
                showProgressBar.value = false
            }.subscribe(
                {
                    showNoConnection.value = false

                    // Every response overwrites the stored token, with an empty string if the
                    // header is missing, so a retry sends whatever token the last reply carried.
                    val token = it.headers().get("x-csrf-token") ?: ""
                    Prefs.writeString(CSRF_TOKEN, token)
                    it.body()?.let { data ->
                        when {
                            data.isAuth -> {
                                // Example: the cookie "session_id=abc; Path=/" is stored whole
                                // under SESSION_ID_WV and as "session_id=abc" under SESSION_ID.
                                for (value in it.headers().values("set-cookie")) {
                                    if (value.contains("session_id")) {
                                        Prefs.writeString(SESSION_ID_WV, value)
                                        Prefs.writeString(SESSION_ID, value.split(";").first())
                                    }
                                }
                                isUserAuth.value = true
                            }
                            data.errors == USER_NOT_FOUND -> {
                                isUserNotFound.value = true
                            }
                            data.errors == INVALID_PASSWORD -> {
                                isInvalidPassword.value = true
                            }
                            else -> {
                                // Any body that is neither authorised nor one of the two known
                                // error codes gets this fixed message.
                                errorMessage.value = "Невалидные параметры"
                            }
                        }
                    }
                    // Retry a few times when the server rejects the token or times out
                    if (it.code() == HTTP_FORBIDDEN || it.code() == HTTP_CLIENT_TIMEOUT) {
                        if (retryCount <= 2) {
                            retryCount++
                            startAuth(phone, password)
                        }
                    }
                },
                {
                    if (it is NoConnectivityException) {
                        showNoConnection.value = true
                    } else {
                        errorMessage.value = it.errorMessage()
                    }
                }
            ))
    }
}
