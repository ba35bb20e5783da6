/*
 * Gives the tests shared plumbing around backend.Server. start() launches the server once and
 * routes the app to it through the operation.baseUrl property. login() gets a real token through
 * ApiClient, and offline() points the app at a closed port while a block runs. waitFor() drives
 * the main looper until a condition holds. The server field keeps one instance for the whole JVM,
 * so data that one test creates is still there in later tests.
 */
package deng.com.operation

import android.os.Looper
import backend.Server
import deng.com.operation.api.ApiClient
import deng.com.operation.api.ResultCallback
import deng.com.operation.base.MyApplication
import deng.com.operation.util.crypto.TextUtil
import deng.com.operation.util.crypto.UserPrefs
import org.robolectric.Shadows.shadowOf
import java.net.ServerSocket

/** Starts the backend stand-in once per test JVM and points the app at it. */
object Backend {
    private var server: Server? = null

    fun start(): Server {
        // The seed's orders run to 2026-12-12; quick time ranges are counted from this day.
        System.setProperty("backend.today", "2026-12-15")
        // Port 0 lets the system choose a free port; later calls reuse the running server and only
        // set the properties again.
        val running = server ?: Server.start(0)
        server = running
        System.setProperty("operation.baseUrl", running.baseUrl())
        return running
    }

    /** Logs in through the app's own ApiClient and RetrofitUtil, which store the token. */
    fun login(user: String = "admin", password: String = "123456") {
        start()
        val context = MyApplication.requireAppContext()
        // Clearing the token first means the wait below returns only once the login response has
        // stored a fresh token.
        UserPrefs.setToken(context, "")
        ApiClient.instance.login(user, TextUtil.encryptRsa(context, password), "", object : ResultCallback<String> {
            override fun onSuccess(data: String) {}
            // A failed login throws on the main looper while waitFor idles it, so the test fails
            // instead of timing out.
            override fun onFailure(error: Throwable) = throw AssertionError(error)
        })
        waitFor { UserPrefs.getToken(context).isNotEmpty() }
    }

    /** Runs block with the backend out of reach, as on a dropped connection. */
    fun offline(block: () -> Unit) {
        // Binds a free port and closes it at once, so the URL names a port where nothing listens
        // and every request ends in a connection error.
        System.setProperty("operation.baseUrl", "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/ocenter/")
        try {
            block()
        } finally {
            // In the finally block, start() restores the real URL even when the block throws, so
            // later steps reach the server again.
            start()
        }
    }

    /** Runs the main looper until the condition holds (network answers arrive there). */
    fun waitFor(timeoutMs: Long = 10000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            // ApiClient delivers its answers through the main looper, so callbacks run only while
            // the looper is idled here.
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            if (System.currentTimeMillis() > end) throw AssertionError("condition not reached")
            // Network threads keep working during this pause; the loop gives up once the timeout
            // has passed.
            Thread.sleep(20)
        }
    }
}
