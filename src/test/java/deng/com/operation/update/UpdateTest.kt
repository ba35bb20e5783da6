/*
 * Robolectric tests of the app update flow: the version offered by the update check, the update
 * screen asking for storage permission, its progress dialog with pause and resume, the install
 * intent for the saved file, a DownloadTask that resumes from an offset, and the RetryWithDelay
 * policy. Before each test the backend is made to offer version 1.5 through a system property and
 * external storage is reported mounted. Afterwards the property is cleared and RxJava hooks are
 * reset, because tests replace the io and computation schedulers with TestScheduler instances that
 * must not carry into the next test.
 */
package deng.com.operation.update

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.TextView
import deng.com.operation.Backend
import deng.com.operation.R
import deng.com.operation.api.ApiClient
import deng.com.operation.api.ResultCallback
import deng.com.operation.bean.UpdateBean
import deng.com.operation.constant.ParamKeys
import deng.com.operation.ui.update.DownloadCallback
import deng.com.operation.ui.update.DownloadManager
import deng.com.operation.ui.update.DownloadTask
import deng.com.operation.ui.update.RetryWithDelay
import deng.com.operation.ui.update.UpdateActivity
import deng.com.operation.widget.CircleProgressView
import io.reactivex.Observable
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowEnvironment
import java.io.File
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.URL
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before fun offerNewerVersion() {
        Backend.start()
        System.setProperty("backend.version", "1.5")
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        ShadowEnvironment.setIsExternalStorageEmulated(true)
    }

    @After fun restore() {
        System.clearProperty("backend.version")
        RxJavaPlugins.reset()
    }

    /** The version on offer, as the app's update check gets it. */
    private fun offer(): UpdateBean.ApkUpdate {
        // The answer arrives through the callback, so it is collected in apk and awaited before
        // returning; a failure throws an AssertionError from the callback.
        var apk: UpdateBean.ApkUpdate? = null
        ApiClient.instance.checkUpdate(object : ResultCallback<UpdateBean> {
            override fun onSuccess(data: UpdateBean) { apk = data.data.apk }
            override fun onFailure(error: Throwable) = throw AssertionError(error)
        })
        Backend.waitFor { apk != null }
        return apk!!
    }

    /**
     * Builds the update screen with the offered version as its ParamKeys.data extra, as the app
     * would start it.
     */
    private fun open(apk: UpdateBean.ApkUpdate) = Robolectric.buildActivity(UpdateActivity::class.java,
            Intent(app, UpdateActivity::class.java).putExtra(ParamKeys.data, apk)).setup().get()

    private fun settle(ms: Long = 500) {
        // The sleep gives background work time to run, and idling the main looper then runs
        // whatever it posted back.
        Thread.sleep(ms)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun updateNowDownloadsWithProgressPausesResumesAndSendsTheInstallIntent() {
        val apk = offer()
        val update = open(apk)
        assertEquals("发现新版本 v1.5", update.findViewById<TextView>(R.id.tv_update_title).text)
        assertEquals("软件有更新，要下载安装吗？", update.findViewById<TextView>(R.id.tv_update_content).text)

        // storage permission first, then the progress dialog and the download; the test holds the io thread's
        // work, so the pause surely lands before the download has run
        val io = TestScheduler()
        // From here every io-scheduled task waits in the queue until triggerActions is called.
        RxJavaPlugins.setIoSchedulerHandler { io }
        update.findViewById<View>(R.id.tv_update_now).performClick()
        val asked = shadowOf(update).lastRequestedPermission
        assertTrue(Manifest.permission.WRITE_EXTERNAL_STORAGE in asked.requestedPermissions)
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(app).nextStartedActivity.action)
        // Robolectric does not answer the request by itself, so the permissions are granted and
        // the result callback is called by hand with all of them granted.
        shadowOf(app).grantPermissions(*asked.requestedPermissions)
        update.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialog.isShowing)

        // paused, the download does not run and nothing completes
        val saved = File(Environment.getExternalStorageDirectory(), "operation/update/示例应用v1.5.apk")
        val pause = dialog.findViewById<TextView>(R.id.tv_pause)
        pause.performClick()
        assertEquals("继续", pause.text)
        // Running the queued io work while paused must neither write the file nor finish the
        // dialog; the short settle gives any stray work a chance to show.
        io.triggerActions()
        settle(200)
        assertFalse(saved.exists())
        assertTrue(dialog.isShowing)
        assertNull(shadowOf(app).nextStartedActivity)
        pause.performClick()
        assertEquals("暂停", pause.text)
        // Resumed, the queued work now runs and the dialog closes when the download ends.
        io.triggerActions()
        Backend.waitFor { !dialog.isShowing }

        // progress is a private field of CircleProgressView, read by reflection to check it
        // reached 100.
        val progress = CircleProgressView::class.java.getDeclaredField("progress").apply { isAccessible = true }
        assertEquals(100, progress.getInt(dialog.findViewById(R.id.id_progress)))
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals(saved.path, install.data!!.path)
        assertArrayEquals(URL(apk.update_path).readBytes(), saved.readBytes())
        assertTrue(update.isFinishing)
    }

    @Test
    fun cancelClosesTheDialogAndAStoppedTaskResumesFromItsOffset() {
        // Granted up front, the click goes straight to the download dialog with no permission
        // request.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        val apk = offer()
        val update = open(apk)
        update.findViewById<View>(R.id.tv_update_now).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        dialog.findViewById<View>(R.id.tv_cancel).performClick()
        assertFalse(dialog.isShowing)
        // Half a second after cancel there is still no install intent and the screen stays open.
        settle()
        assertNull(shadowOf(app).nextStartedActivity)
        assertFalse(update.isFinishing)

        // a task holding the first bytes asks for the rest only (Range) and completes the file
        val full = URL(apk.update_path).readBytes()
        // The file holds the first 1000 bytes; offset 1000 with the full size as length makes the
        // task ask only for the rest and complete the file.
        val file = File(app.cacheDir, "part.apk").apply { writeBytes(full.copyOf(1000)) }
        var done = false
        val task = DownloadTask().apply {
            url = apk.update_path
            filePath = file.path
            offset = 1000
            length = full.size.toLong()
            callback = object : DownloadCallback() {
                override fun onStart() {}
                override fun onProgress(progress: Long, total: Long) {}
                // onNext marks the end for the wait below; any error fails the test.
                override fun onNext(result: Any?) { done = true }
                override fun onError(e: Throwable) = throw AssertionError(e)
                override fun onComplete() {}
                override fun onStop() {}
            }
        }
        DownloadManager.getInstance().start(task)
        Backend.waitFor { done }
        assertArrayEquals(full, file.readBytes())
    }

    @Test
    fun retryWithDelayRetriesConnectAndTimeoutFailuresWithGrowingDelaysAndPassesOthersOn() {
        val clock = TestScheduler()
        RxJavaPlugins.setComputationSchedulerHandler { clock }
        var attempts = 0
        val failures = listOf(ConnectException(), SocketTimeoutException(), ConnectException(), ConnectException())
        // defer runs the lambda on each subscription, so each retry takes the next failure and
        // attempts counts subscriptions; the first happens at once.
        val retried = Observable.defer { Observable.error<Int>(failures[attempts++]) }.retryWhen(RetryWithDelay()).test()
        // Worked through: the first failure is at time 0; the first retry comes 3000 ms later (one
        // millisecond sooner still shows 1 attempt), the next 6000 ms after that and the third
        // 9000 ms later, so the delay grows by 3000 ms each time and the SocketTimeoutException is
        // retried like the connect failures.
        for ((delay, expected) in listOf(3000L to 2, 6000L to 3, 9000L to 4)) {
            clock.advanceTimeBy(delay - 1, TimeUnit.MILLISECONDS)
            assertEquals(expected - 1, attempts)
            clock.advanceTimeBy(1, TimeUnit.MILLISECONDS)
            assertEquals(expected, attempts)
        }
        retried.assertError(ConnectException::class.java)   // three retries, then the failure goes on

        // An IOException is neither a connect nor a timeout failure, so it passes on without any
        // clock advance.
        val other = Observable.error<Int>(IOException("404")).retryWhen(RetryWithDelay()).test()
        other.assertError(IOException::class.java)
    }
}
