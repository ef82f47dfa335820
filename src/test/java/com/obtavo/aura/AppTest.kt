package com.obtavo.aura

import android.os.Looper
import com.obtavo.aura.storage.Prefs
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

/** Runs the app in Robolectric against a MockWebServer that the api_url setting points at. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val server = MockWebServer()

    @Before
    fun startServer() {
        server.start()
        Prefs.writeString("api_url", server.url("/").toString())
    }

    @After
    fun stop() {
        stopKoin()
        server.shutdown()
    }

    fun answer(body: String, code: Int = 200, cookie: String? = null): MockResponse =
        MockResponse().setResponseCode(code).setBody(body).addHeader("x-csrf-token", "token-2")
            .apply { cookie?.let { addHeader("set-cookie", it) } }

    fun enqueue(vararg responses: MockResponse) = responses.forEach { server.enqueue(it) }

    fun request(): RecordedRequest = server.takeRequest(5, TimeUnit.SECONDS)!!

    /** Runs the main looper until the check holds: requests answer on other threads. */
    fun waitUntil(check: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!check()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }
}
