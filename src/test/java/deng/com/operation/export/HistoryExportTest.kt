/*
 * Runs the export history screen against the local server. Twelve merchant exports are made
 * through ApiClient, one without filters and eleven with a keyword, and the screen is opened from
 * the dealer list's popup. The test then checks search, loading the next page, time filters, and
 * opening a record's file. find() walks view trees for ids and texts; choose() and pickDate()
 * drive the time picker and the date dialog.
 */
package deng.com.operation.export

import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.DatePicker
import android.widget.EditText
import android.widget.TextView
import deng.com.operation.Backend
import deng.com.operation.R
import deng.com.operation.constant.ParamKeys
import deng.com.operation.ui.me.dealer.DealerIndexActivity
import deng.com.operation.ui.sale.HistoryExportActivity
import deng.com.operation.ui.sale.OpenExcelActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class HistoryExportTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * If text is given, a view with a matching id must be a TextView with exactly that text.
     */
    private fun find(view: View, id: Int, text: String? = null): List<View> = when {
        view.id == id && (text == null || (view as TextView).text == text) -> listOf(view)
        view is ViewGroup -> (0 until view.childCount).flatMap { find(view.getChildAt(it), id, text) }
        else -> emptyList()
    }

    /** Taps a time choice in the picker the date row opens. */
    private fun choose(history: HistoryExportActivity, name: String) {
        history.findViewById<View>(R.id.ll_date_select).performClick()
        idle()
        (find(ShadowDialog.getLatestDialog().window!!.decorView, R.id.tv_time, name)[0].parent as View).performClick()
        idle()
    }

    /**
     * DatePicker counts months from 0, so 8 shows as month 09. The first pick sets the start of
     * the range and the second sets the end.
     */
    private fun pickDate(day: Int) {
        val picker = ShadowDialog.getLatestDialog()
        picker.findViewById<DatePicker>(R.id.datePicker).updateDate(2026, 8, day)
        picker.findViewById<View>(R.id.tv_queding).performClick()
    }

    @Test
    fun historyOfAListSearchesFiltersByTimePagesAndOpensAnExport() {
        Backend.login()
        export("merchant/list", emptyMap())
        repeat(11) { export("merchant/list", mapOf("keyword" to "南海")) }
        val dealer = Robolectric.buildActivity(DealerIndexActivity::class.java).setup().get()
        dealer.findViewById<View>(R.id.rightImg).performClick()
        shadowOf(app).latestPopupWindow.contentView.findViewById<View>(R.id.ll_history).performClick()
        val history = Robolectric.buildActivity(HistoryExportActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        val rv = history.findViewById<RecyclerView>(R.id.historyRv)
        // The adapter holds one item beyond the rows.
        val rows = { rv.adapter!!.itemCount - 1 }
        Backend.waitFor { rows() == 10 }

        val search = history.findViewById<EditText>(R.id.searchEdit)
        search.setText("关键词：南海")
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        // Eleven records match, so the first page is still full, and every shown condition must
        // contain the keyword.
        Backend.waitFor { rows() == 10 && find(rv, R.id.tv_export_condition).all { "关键词：南海" in (it as TextView).text } }
        // Scrolling to the end and reporting an idle scroll loads page 2, which adds the eleventh
        // record.
        rv.scrollToPosition(10)
        idle()
        rv.onScrollStateChanged(RecyclerView.SCROLL_STATE_IDLE)
        Backend.waitFor { rows() == 11 }

        choose(history, "其他时间")
        pickDate(1)
        pickDate(30)
        assertEquals("2026-09-01~2026-09-30", history.findViewById<TextView>(R.id.tv_scope_time).text.toString())
        // None of the exports falls in the chosen range.
        Backend.waitFor { rows() == 0 }
        choose(history, "今天")
        // Choosing "今天" shows the name in brackets instead of a date range, and the first page
        // fills again.
        assertEquals("(今天)", history.findViewById<TextView>(R.id.tv_scope_time).text.toString())
        Backend.waitFor { rows() == 10 }

        val latest = latestExport("merchant").filename
        // The first row's download icon opens the newest export's file.
        find(rv, R.id.iv_download_export)[0].performClick()
        Backend.waitFor { shadowOf(app).peekNextStartedActivity() != null }
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(OpenExcelActivity::class.java.name, opened.component!!.className)
        assertEquals(latest, opened.getStringExtra(ParamKeys.fileName))
        assertTrue(opened.getStringExtra(ParamKeys.url).endsWith("output/file/$latest.xls"))
    }
}
