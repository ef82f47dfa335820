/*
 * Sends the logout request for MenuFragment and reports the outcome through three LiveData fields:
 * a progress flag, an error message and an exit flag. The request runs on the IO scheduler and its
 * results arrive on the main thread, so the LiveData fields are set with value rather than posted.
 * Forbidden and timeout responses start the whole call again, while a shared counter limits how
 * many times that can happen.
 */
package com.obtavo.aura.ui.menu

import androidx.lifecycle.MutableLiveData
import com.obtavo.aura.api.ApiAura
import com.obtavo.aura.extensions.errorMessage
import com.obtavo.aura.storage.Prefs
import com.obtavo.aura.ui.BaseViewModel
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.net.HttpURLConnection.HTTP_CLIENT_TIMEOUT
import java.net.HttpURLConnection.HTTP_FORBIDDEN

class MenuViewModel(
    private val apiAura: ApiAura
): BaseViewModel() {

    val showProgressBar = MutableLiveData<Boolean>()
    val errorMessage = MutableLiveData<String>()
    val isAppExit = MutableLiveData<Boolean>()
    /**
     * Kept for the lifetime of the view model and counted across recursive appExit calls.
     */
    private var retryCount = 0


    fun appExit() {
        // If either value is missing from Prefs, the request is sent with an empty string.
        val sessionId = Prefs.getString("session_id") ?: ""
        val csrfToken = Prefs.getString("csrf-token") ?: ""
        val disposable = apiAura.appExit(sessionId, csrfToken)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe{ showProgressBar.value = true }
            .doFinally { showProgressBar.value = false }
            .subscribe ({
                // Each response replaces the stored CSRF token, and an absent header stores an
                // empty string.
                Prefs.writeString("csrf-token", it.headers()["x-csrf-token"] ?: "")
                isAppExit.value = it.isSuccessful
                // Retry on forbidden or timeout responses, up to three times
                if ((it.code() == HTTP_FORBIDDEN || it.code() == HTTP_CLIENT_TIMEOUT) && retryCount <= 2) {
                    retryCount++
                    appExit()
                }
            }, {
                errorMessage.value = it.errorMessage()
            })
        // The subscription is handed to connect from BaseViewModel.
        connect(disposable)
    }
}
