package com.obtavo.aura.ui.authYandex

import android.net.Uri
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

class AuthYandexViewModel(private val apiAura: ApiAura) : BaseViewModel() {

    val isUserAuth = MutableLiveData<Boolean>()
    val errorMessage = MutableLiveData<String>()
    val hasMissingData = MutableLiveData<Boolean>()
    val showNoConnection = MutableLiveData<Boolean>()

    private var retryCount = 0

    fun handleLoginSuccess(url: String) {

        val uri = Uri.parse(url)
        // The access token is the first value in the URL fragment
        val token = uri.fragment?.substringAfter('=')?.substringBefore('&')
        if (token != null) {
            // The CSRF token from the previous response is sent back; on first use it is an empty
            // string.
            val csrfToken = Prefs.getString("csrf-token")
            connect(apiAura.getSessionId(token, csrfToken ?: "").subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // The server answered, so the connection is there.
                    showNoConnection.value = false
                    Prefs.writeString(
                        "csrf-token", it.headers()["x-csrf-token"] ?: ""
                    )
                    it.body()?.let { baseResponse ->
                        if (baseResponse.isAuth) {
                            // The full cookie is kept for the WebView, and only its "name=value"
                            // part before the first ';' is stored as the session id.
                            it.headers().values("set-cookie").forEach { cookie ->
                                if (cookie.contains("session_id")) {
                                    Prefs.writeString("session_id_wv", cookie)
                                    Prefs.writeString(
                                        "session_id",
                                        cookie.split(";").first()
                                    )
                                }
                            }
                            isUserAuth.value = true
                        } else {
                            Timber.e("Auth cancel")
                            isUserAuth.value = false
                        }
                    }

                    // Retries on 403 or 408 while retryCount is 0, 1 or 2, so at most three extra
                    // attempts are made. The count is never reset, so the limit covers all calls
                    // for the life of this view model. An answer with no body and no retry left
                    // counts as a refusal.
                    if ((it.code() == HTTP_FORBIDDEN || it.code() == HTTP_CLIENT_TIMEOUT) && retryCount <= 2) {
                        retryCount++
                        handleLoginSuccess(url)
                    } else if (it.body() == null) {
                        isUserAuth.value = false
                    }
                }, {
                    // Connectivity failures go to showNoConnection; any other error is turned into
                    // a user-facing message.
                    if (it is NoConnectivityException) {
                        showNoConnection.value = true
                    } else errorMessage.value = it.errorMessage()
                }))
        }
    }
}
