/*
 * Runs the export screen against the local server. The tests cover selecting rows and exporting
 * them, and the rules for an empty selection, a wrong captcha, state polling and a dropped
 * connection. They also cover paging after a failed load, and dialogs that survive the activity
 * being recreated. Each test logs in first, drives views by id, and then reads the export record
 * the server made through latestExport to check its file name and condition text.
 */
package deng.com.operation.export

import android.content.Intent
import android.os.Looper
import android.support.v4.app.DialogFragment
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.jcodecraeer.xrecyclerview.XRecyclerView
import deng.com.operation.Backend
import deng.com.operation.R
import deng.com.operation.constant.ParamKeys
import deng.com.operation.home.Lists
import deng.com.operation.ui.sale.DaySaleActivity
import deng.com.operation.ui.sale.ExportDataActivity
import deng.com.operation.ui.sale.OpenExcelActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ExportDataTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Only children that are laid out now are counted. Children without the select icon, such as
     * list headers or footers, are skipped by mapNotNull.
     */
    private fun rows(rv: RecyclerView) = (0 until rv.childCount).mapNotNull { rv.getChildAt(it).findViewById<ImageView>(R.id.iv_select) }

    /**
     * This is false when no fragment has the tag "export", or when its dialog is missing or
     * hidden.
     */
    private fun progressShown(activity: ExportDataActivity) =
            (activity.supportFragmentManager.findFragmentByTag("export") as DialogFragment?)?.dialog?.isShowing == true

    @Test
    fun selectedDaySalesRowsAreExportedAndTheFileScreenOpens() {
        Backend.login()
        val day = Robolectric.buildActivity(DaySaleActivity::class.java).setup().get()
        day.findViewById<View>(R.id.exportSelect).performClick()
        // The day-sales export button starts the export screen; the test builds that screen from
        // the started intent.
        val export = Robolectric.buildActivity(ExportDataActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        val rv = export.findViewById<RecyclerView>(R.id.exportDataRv)
        Backend.waitFor { rows(rv).size >= 2 }
        val all = export.findViewById<TextView>(R.id.rightText)
        // The right-hand text toggles select all: the first tap selects every row and changes the
        // label, the second tap clears them all.
        all.performClick()
        idle()
        assertEquals("全不选", all.text)
        assertTrue(rows(rv).all { it.isSelected })
        all.performClick()
        idle()
        assertTrue(rows(rv).none { it.isSelected })
        rows(rv)[0].performClick()
        export.findViewById<View>(R.id.exportSelect).performClick()
        // Cancelling the captcha dialog removes its fragment and exports nothing; row 0 stays
        // selected.
        captcha(export, "select").findViewById<View>(R.id.tv_cancel).performClick()
        idle()
        assertNull(export.supportFragmentManager.findFragmentByTag("select"))
        // Row 0 is still selected, so two rows are now chosen.
        rows(rv)[1].performClick()
        export.findViewById<View>(R.id.exportSelect).performClick()
        val dialog = captcha(export, "select")
        // Tapping refresh makes the server issue a new captcha. Waiting for the change ensures
        // that confirm sends the new text.
        val first = Backend.start().lastCaptcha()
        dialog.findViewById<View>(R.id.tv_change_dialog).performClick()
        Backend.waitFor { Backend.start().lastCaptcha() != first }
        confirm(dialog)
        // The progress dialog is up while the export file is being made, and it is gone once the
        // file screen starts.
        assertTrue(progressShown(export))
        val opened = awaitStarted()
        assertFalse(progressShown(export))
        assertEquals(OpenExcelActivity::class.java.name, opened.component!!.className)
        val name = opened.getStringExtra(ParamKeys.fileName)
        assertTrue(opened.getStringExtra(ParamKeys.url).endsWith("output/file/$name.xls"))
        val made = latestExport("index")
        assertEquals(name, made.filename)
        // The condition text counts the two selected rows.
        assertTrue(made.logwhere, made.logwhere.startsWith("已选 2 项"))
    }

    @Test
    fun exportRulesNothingSelectedWrongCaptchaPollingAndNetworkFailure() {
        Backend.login()
        // The list URL "report/list" leads to export records of type "report_list", which
        // latestExport reads back below.
        val intent = Intent(app, ExportDataActivity::class.java).putExtra(ParamKeys.url, "report/list")
                .putExtra(ParamKeys.history, "report_list")
        val export = Robolectric.buildActivity(ExportDataActivity::class.java, intent).setup().get()
        Backend.waitFor { rows(export.findViewById(R.id.exportDataRv)).isNotEmpty() }
        val before = Backend.start().lastCaptcha()
        export.findViewById<View>(R.id.exportSelect).performClick()
        idle()
        assertEquals("请选择导出项", ShadowToast.getTextOfLatestToast())
        assertNull(export.supportFragmentManager.findFragmentByTag("select"))
        // An unchanged captcha shows that no captcha was requested when nothing was selected.
        assertEquals(before, Backend.start().lastCaptcha())

        // a wrong captcha: the server's message, the progress dialog closed
        export.findViewById<View>(R.id.exportSearch).performClick()
        // "----" is not the server's captcha, so the export is refused.
        confirm(captcha(export, "search"), "----")
        Backend.waitFor { ShadowToast.getTextOfLatestToast() == "验证码错误" }
        assertFalse(progressShown(export))

        // polling: state 0 keeps it waiting, state 1 opens the file once and stops
        val search = export.findViewById<EditText>(R.id.searchEdit)
        search.setText("南海")
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        // The search narrows the list to one row before the export.
        Backend.waitFor { rows(export.findViewById(R.id.exportDataRv)).size == 1 }
        export.findViewById<View>(R.id.exportSearch).performClick()
        confirm(captcha(export, "search"))
        // After 1.5 s of real time and an idle, no file screen has started yet and the progress
        // dialog still shows.
        Thread.sleep(1500)
        idle()
        assertNull(shadowOf(app).nextStartedActivity)
        assertTrue(progressShown(export))
        awaitStarted()
        // Three more 3-second steps with no new screen show that polling stopped after the file
        // opened once.
        repeat(3) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
            Thread.sleep(300)
        }
        idle()
        assertNull(shadowOf(app).nextStartedActivity)
        assertTrue(latestExport("report_list").logwhere.startsWith("关键词：南海"))

        // a network failure: the progress dialog closes with a message
        export.findViewById<View>(R.id.exportSearch).performClick()
        val dialog = captcha(export, "search")
        val text = Backend.start().lastCaptcha()
        // The captcha text is read while the server is reachable, so only the export request
        // itself fails.
        Backend.offline {
            confirm(dialog, text)
            Backend.waitFor { ShadowToast.getTextOfLatestToast() == "网络不给力!" }
        }
        assertFalse(progressShown(export))
    }

    @Test
    fun filterResetsBeforeItsChoicesArrive_andAFailedPageIsAskedForAgain() {
        Backend.login()
        val intent = Intent(app, ExportDataActivity::class.java).putExtra(ParamKeys.url, "index").putExtra(ParamKeys.history, "index")
        lateinit var export: ExportDataActivity
        // Built while offline, the first load fails with the network toast, and reset is tapped
        // before the filter choices have arrived.
        Backend.offline {
            export = Robolectric.buildActivity(ExportDataActivity::class.java, intent).setup().get()
            Backend.waitFor { ShadowToast.getTextOfLatestToast() == "网络不给力!" }
            export.findViewById<View>(R.id.reset).performClick()
        }
        val rv = export.findViewById<XRecyclerView>(R.id.exportDataRv)
        Lists.pull(rv)
        Backend.waitFor { Lists.rows(rv, 0) == 10 }
        Backend.offline {
            // Asking for more rows offline moves the page to 2 at once, and the failure moves it
            // back to 1.
            Lists.toEnd(rv)
            assertEquals(2, export.page)
            Backend.waitFor { export.page == 1 }
        }
        // Back online, asking for more loads the page that failed, and the list grows to 11 rows.
        Lists.toEnd(rv)
        Backend.waitFor { Lists.rows(rv, 0) == 11 }
    }

    @Test
    fun captchaAndTimeDialogsOfARecreatedScreenTakeTapsWithoutListeners() {
        Backend.login()
        val intent = Intent(app, ExportDataActivity::class.java).putExtra(ParamKeys.url, "index").putExtra(ParamKeys.history, "index")
        val screen = Robolectric.buildActivity(ExportDataActivity::class.java, intent).setup()
        // A timeRv adapter shows that the time choices have loaded before the dialogs are opened.
        Backend.waitFor { screen.get().findViewById<RecyclerView>(R.id.timeRv).adapter != null }
        screen.get().findViewById<View>(R.id.exportSearch).performClick()
        screen.get().findViewById<View>(R.id.ll_date_select).performClick()
        idle()
        // recreate() rebuilds the activity, and the FragmentManager restores both dialogs under
        // their tags.
        val again = screen.recreate().get()
        captcha(again, "search").findViewById<View>(R.id.tv_confirm).performClick()
        val times = (again.supportFragmentManager.findFragmentByTag("pick") as DialogFragment).dialog!!
        times.findViewById<RecyclerView>(R.id.dateSelectRv).getChildAt(0).performClick()
        idle()
        // Tapping confirm and a time choice in the restored dialogs must neither crash nor start a
        // screen.
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
