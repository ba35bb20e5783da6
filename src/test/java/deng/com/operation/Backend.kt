package deng.com.operation

import android.os.Looper
import backend.Server
import org.robolectric.Shadows.shadowOf

/** Starts the backend stand-in once per test JVM and points the app at it. */
object Backend {
    private var server: Server? = null

    fun start(): Server {
        val running = server ?: Server.start(0)
        server = running
        System.setProperty("operation.baseUrl", running.baseUrl())
        return running
    }

    /** Runs the main looper until the condition holds (network answers arrive there). */
    fun waitFor(timeoutMs: Long = 10000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            if (System.currentTimeMillis() > end) throw AssertionError("condition not reached")
            Thread.sleep(20)
        }
    }
}
