/*
 * Runs the main screen's server calls: fetching user info, polling the message and notification
 * counts, and sending the location and device identifiers. Each call runs on the IO scheduler, is
 * re-subscribed up to twice on error and delivers its result on the main thread. The calls share
 * session state kept in Prefs. Each reads the session id and csrf token when it is built, and the
 * responses write a fresh token back, which setCSRF copies into the WebView cookie store. A 403 or
 * 408 response makes a method call itself again, limited by that method's own counter.
 */
package com.obtavo.aura.ui.main

import android.webkit.CookieManager
import androidx.lifecycle.MutableLiveData
import com.obtavo.aura.api.ApiAura
import com.obtavo.aura.entity.DeviceInfo
import com.obtavo.aura.entity.UserLocation
import com.obtavo.aura.extensions.errorMessage
import com.obtavo.aura.storage.Prefs
import com.obtavo.aura.ui.BaseViewModel
import com.yandex.metrica.AppMetricaDeviceIDListener
import com.yandex.metrica.YandexMetrica
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import timber.log.Timber
import java.net.HttpURLConnection.HTTP_CLIENT_TIMEOUT
import java.net.HttpURLConnection.HTTP_FORBIDDEN
import java.util.concurrent.TimeUnit

/**
 * One-shot requests go through connect(), and only the counter poll is kept in a separate
 * container that can be cleared on demand.
 */
class MainViewModel(
        private val apiAura: ApiAura
) : BaseViewModel() {

    /**
     * Holds the latest unread notification count, posted on the main thread from each poll
     * response.
     */
    val countNotification = MutableLiveData<Int>()
    val countMessages = MutableLiveData<Int>()
    /**
     * Set to a prefix naming the failing call ("info", "status" or "location") followed by the
     * error's message. Device info failures are only logged.
     */
    val errorMessage = MutableLiveData<String>()
    // Handed to connect() so that the base class disposes the poll when the view model is cleared.
    private val compositeDisposable = CompositeDisposable().also { connect(it) }

    /**
     * Each counter limits how many times a 403 or 408 response triggers a fresh call. The check
     * passes for 0, 1 and 2, so at most three extra calls are made. No method here resets the
     * counters, so that budget covers the whole life of the view model.
     */
    private var retryCountUserInfo: Int = 0
    private var retryCountUserStatus: Int = 0
    private var retryCountSendLocation: Int = 0
    private var retryCountSendDeviceId: Int = 0


    /**
     * retry(2) only re-subscribes on thrown errors. HTTP error codes arrive as normal responses
     * and are handled by the code check further down.
     */
    fun getUserInfo() {
        connect(
                apiAura.getUserInfo(
                        Prefs.getString("session_id") ?: "",
                        Prefs.getString("csrf-token") ?: ""
                ).subscribeOn(Schedulers.io())
                        .retry(2)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({
                            // A missing header stores an empty token, which overwrites the
                            // previous one.
                            val xCSRFToken = it.headers()["x-csrf-token"] ?: ""
                            var sessionId = ""
                            // A response may carry several Set-Cookie headers, and only those
                            // mentioning session_id are used. For "session_id=abc; Path=/", the
                            // whole string is kept for the WebView and "session_id=abc" is kept
                            // for request headers.
                            for (cookie in it.headers().values("set-cookie")) {
                                if (cookie.contains("session_id")) {
                                    val oldSessionId = Prefs.getString("session_id")
                                    sessionId = cookie.split(";").first()
                                    // Comparing with the stored value skips the writes when the
                                    // server repeats the same session.
                                    if (oldSessionId != sessionId) {
                                        Prefs.writeString("session_id_wv", cookie)
                                        Prefs.writeString("session_id", sessionId)
                                    }
                                }
                            }
                            Prefs.writeString("csrf-token", xCSRFToken)
                            setCSRF()

                            // A missing hash is stored as an empty string and a missing friend
                            // count as 0.
                            it.body()?.let { user ->
                                val hash = user.data.hash ?: ""
                                val countOfAddedFriends = user.data.countOfAddedFriends ?: 0
                                Prefs.writeString("share_hash", hash)
                                Prefs.writeInt("invitations_count", countOfAddedFriends)
                            }

                            // The repeated call is a new request with its own connect()
                            // subscription, and it reads the session and token that were just
                            // stored.
                            if ((it.code() == HTTP_FORBIDDEN || it.code() == HTTP_CLIENT_TIMEOUT) && retryCountUserInfo <= 2) {
                                retryCountUserInfo++
                                getUserInfo()
                            }
                        }, {
                            errorMessage.value = "info" + it.errorMessage()
                        })
        )
    }

    // Polls the counters every 5 seconds until removeNotificationRequest() is called
    fun getUserStatus() {
        // The subscription goes into compositeDisposable rather than connect() so that
        // removeNotificationRequest() can stop the poll; each pass waits 5 seconds after a
        // response, then resubscribes and sends a new request with the session and token stored
        // by then.
        compositeDisposable.add(
                Single.defer { apiAura.getMessagesNotificationsCount(
                        Prefs.getString("session_id") ?: "",
                        Prefs.getString("csrf-token") ?: ""
                ) }.subscribeOn(Schedulers.io())
                        .retry(2)
                        .delay(5, TimeUnit.SECONDS)
                        .repeat()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({
                            // Each repeated response replaces the stored token, so the next
                            // deferred request reads it.
                            val xCSRFToken = it.headers()["x-csrf-token"] ?: ""
                            Prefs.writeString("csrf-token", xCSRFToken)
                            setCSRF()

                            // Only the message count is saved to Prefs. The notification count
                            // lives only in the LiveData.
                            it.body()?.let { status ->
                                countNotification.value = status.data.notifications
                                countMessages.value = status.data.messages
                                Prefs.writeInt("messages", status.data.messages)
                            }

                            if ((it.code() == HTTP_FORBIDDEN || it.code() == HTTP_CLIENT_TIMEOUT) && retryCountUserStatus <= 2) {
                                retryCountUserStatus++
                                getUserStatus()
                            }
                        }, {
                            // An error that remains after the retries ends the repeat, so polling
                            // stops until getUserStatus is called again.
                            errorMessage.value = "status" + it.errorMessage()
                        })
        )
    }

    /**
     * The same location object is sent again unchanged on a 403 or 408 re-call.
     */
    fun sendLocation(location: UserLocation) {
        connect(
                apiAura.sendLocation(
                        location.latitude,
                        location.longitude,
                        Prefs.getString("session_id") ?: "",
                        Prefs.getString("csrf-token") ?: ""
                ).subscribeOn(Schedulers.io())
                        .retry(2)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe ({
                            // The token is refreshed only when the response has a body.
                            // getUserInfo and the poll store the header even when the body is
                            // empty.
                            if (it.body() != null) {
                                val xCSRFToken = it.headers()["x-csrf-token"] ?: ""
                                Prefs.writeString("csrf-token", xCSRFToken)
                                setCSRF()
                            }

                            if ((it.code() == HTTP_FORBIDDEN || it.code() == HTTP_CLIENT_TIMEOUT) && retryCountSendLocation <= 2) {
                                retryCountSendLocation++
                                sendLocation(location)
                            }
                        }, {
                            errorMessage.value = "location" + it.errorMessage()
                        })
        )
    }

    /**
     * Asks the metrics library for its device id asynchronously. A report is sent only when both
     * that id and googleAid are non-null. In any other case, including onError, nothing happens.
     */
    fun determineYandexMetricId(androidId: String, googleAid: String?) {
        YandexMetrica.requestAppMetricaDeviceID(object : AppMetricaDeviceIDListener {
            override fun onLoaded(appMetricaId: String?) {
                when {
                    appMetricaId != null && googleAid != null -> {
                        val deviceInfo = DeviceInfo(androidId, googleAid, appMetricaId)
                        // The session id is read when the metrics id arrives, not when
                        // determineYandexMetricId was called.
                        sendDeviceInfo(deviceInfo, Prefs.getString("session_id") ?: "")
                    }
                }
            }

            override fun onError(reason: AppMetricaDeviceIDListener.Reason) {}

        })
    }

    /**
     * Failures here are only logged, never posted to errorMessage. A re-call reuses the sessionId
     * that was passed in rather than reading Prefs again.
     */
    fun sendDeviceInfo(deviceInfo: DeviceInfo, sessionId: String) {
        connect(
                apiAura.sendDeviceId(deviceInfo, sessionId, Prefs.getString("csrf-token") ?: "")
                        .subscribeOn(Schedulers.io())
                        .retry(2)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe ({
                            if (it.body() != null) {
                                val xCSRFToken = it.headers()["x-csrf-token"] ?: ""
                                Prefs.writeString("csrf-token", xCSRFToken)
                                setCSRF()
                            }

                            if ((it.code() == HTTP_FORBIDDEN || it.code() == HTTP_CLIENT_TIMEOUT) && retryCountSendDeviceId <= 2) {
                                retryCountSendDeviceId++
                                sendDeviceInfo(deviceInfo, sessionId)
                            }
                        }, {
                            Timber.tag("Send device info:").d(it)
                        })
        )
    }

    /**
     * Clears every WebView cookie, then installs the full session cookie that getUserInfo saved.
     * If no session cookie was ever received, an empty string is set. Both cookie calls are
     * asynchronous and their callbacks are ignored.
     */
    fun setSession() {
        val cookieManager = CookieManager.getInstance()
        cookieManager.removeAllCookies {}

        val webViewCookie = Prefs.getString("session_id_wv") ?: ""
        cookieManager.setCookie("https://social-app.example/", webViewCookie) { }
    }

    /**
     * Copies the stored token into a WebView cookie so that pages share the token the API calls
     * use. It is called after each token write.
     */
    private fun setCSRF() {
        val csrf = Prefs.getString("csrf-token") ?: ""
        CookieManager.getInstance().setCookie("https://social-app.example/", "x-csrf-token=$csrf") {}
    }

    /**
     * clear() disposes the poll but leaves the container usable, so getUserStatus can start
     * polling again.
     */
    fun removeNotificationRequest() {
        compositeDisposable.clear()
    }

}
