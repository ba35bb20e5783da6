// Steps the export tests share: the captcha dialog, ExportTask's 3 s polling, and exports asked for through ApiClient.
package deng.com.operation.export

import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentActivity
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import deng.com.operation.Backend
import deng.com.operation.R
import deng.com.operation.api.ApiClient
import deng.com.operation.api.ResultCallback
import deng.com.operation.bean.Export
import deng.com.operation.bean.ExportBean
import deng.com.operation.bean.VerifyBean
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Runs every task queued on the main looper at the current clock time.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** The captcha dialog shown under tag, once its image has arrived. */
fun captcha(activity: FragmentActivity, tag: String): Dialog {
    // Idling first commits the fragment transaction, so the dialog exists before the lookup.
    idle()
    val dialog = (activity.supportFragmentManager.findFragmentByTag(tag) as DialogFragment).dialog!!
    // Once the image has arrived, the server has issued the captcha that lastCaptcha reports.
    Backend.waitFor { dialog.findViewById<ImageView>(R.id.iv_captcha_dialog).drawable != null }
    return dialog
}

/**
 * The default reads the server's latest captcha when confirm is called.
 */
fun confirm(dialog: Dialog, text: String = Backend.start().lastCaptcha()) {
    dialog.findViewById<EditText>(R.id.et_captcha_dialog).setText(text)
    dialog.findViewById<View>(R.id.tv_confirm).performClick()
    idle()
}

/** Lets ExportTask's 3 s polls run until the app starts a screen; returns its intent. */
fun awaitStarted(): Intent {
    var started: Intent? = null
    Backend.waitFor(30000) {
        // Moves the looper clock on by 3 s each round, so the delayed poll fires without real
        // waiting. The overall wait gives up after 30 s of real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        // nextStartedActivity removes the intent it returns, so each started screen is reported
        // only once.
        started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        started != null
    }
    return started!!
}

/**
 * Turns a callback request into a return value by idling the main looper until onSuccess runs;
 * onFailure fails the test instead.
 */
fun <T> call(request: (ResultCallback<T>) -> Unit): T {
    var result: T? = null
    request(object : ResultCallback<T> {
        override fun onSuccess(t: T) { result = t }
        override fun onFailure(e: Throwable) = throw AssertionError(e)
    })
    Backend.waitFor { result != null }
    return result!!
}

/** An export of a list URL's rows matching params, asked for as ExportTask does; returns the file name. */
fun export(path: String, params: Map<String, String>): String {
    // Asking for the image first makes the server issue the captcha that the export below sends
    // back.
    call<VerifyBean> { ApiClient.instance.fetchCaptchaImage("excel", it) }
    return call<Export> { ApiClient.instance.exportWithFilters(params, "", path, Backend.start().lastCaptcha(), it) }.data.filename
}

/**
 * Takes the first record on page 1; the tests rely on it being the newest export of that type.
 */
fun latestExport(type: String): ExportBean.ExportItem =
        call<ExportBean> { ApiClient.instance.fetchExports(1, type, "", emptyMap(), it) }.data[0]
