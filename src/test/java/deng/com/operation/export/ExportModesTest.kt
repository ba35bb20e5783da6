/*
 * Drives each list screen's export mode against the local server. For every screen, the popup's
 * export item starts the same screen in export mode. The test first cancels a one-row export, then
 * exports all loaded rows, and checks that the export record carries that screen's type and
 * condition prefix. Each export in exportAllFrom needs a fresh captcha dialog and waits for the
 * file screen before the next screen is tried.
 */
package deng.com.operation.export

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import deng.com.operation.Backend
import deng.com.operation.R
import deng.com.operation.bean.ClerkBean
import deng.com.operation.constant.ParamKeys
import deng.com.operation.ui.me.consumer.ConsumerActivity
import deng.com.operation.ui.me.dealer.DealerIndexActivity
import deng.com.operation.ui.me.distributor.DistributorActivity
import deng.com.operation.ui.me.distributor.DistributorSecondActivity
import deng.com.operation.ui.report.OrderListActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ExportModesTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Walks the view tree and collects the select icons that are shown, so hidden icons are
     * skipped.
     */
    private fun checkBoxes(view: View): List<View> = when {
        view.id == R.id.iv_select && view.isShown -> listOf(view)
        view is ViewGroup -> (0 until view.childCount).flatMap { checkBoxes(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** From the list's popup into export mode; selects all loaded rows, exports them; returns the export's conditions. */
    private fun exportAllFrom(screen: Class<out Activity>, intent: Intent, type: String): String {
        val list = Robolectric.buildActivity(screen, intent).setup().get()
        list.findViewById<View>(R.id.rightImg).performClick()
        shadowOf(app).latestPopupWindow.contentView.findViewById<View>(R.id.ll_export).performClick()
        val started = shadowOf(app).nextStartedActivity
        // The popup must start the list screen again with isExport set to true.
        assertTrue(started.getBooleanExtra(ParamKeys.isExport, false))
        val export = Robolectric.buildActivity(screen, started).setup().get() as android.support.v4.app.FragmentActivity
        Backend.waitFor { checkBoxes(export.window.decorView).isNotEmpty() }
        // one row, cancelled; then all rows: the export takes the selection of the moment
        checkBoxes(export.window.decorView).first { it.hasOnClickListeners() }.performClick()
        export.findViewById<View>(R.id.exportSelect).performClick()
        captcha(export, "select").findViewById<View>(R.id.tv_cancel).performClick()
        idle()
        // Select all replaces the single-row choice, so the export covers every loaded row.
        export.findViewById<View>(R.id.rightText).performClick()
        export.findViewById<View>(R.id.exportSelect).performClick()
        confirm(captcha(export, "select"))
        val name = awaitStarted().getStringExtra(ParamKeys.fileName)
        val made = latestExport(type)
        assertEquals(name, made.filename)
        return made.logwhere
    }

    private fun check(made: String, expected: String) = assertTrue(made, made.startsWith(expected))

    @Test
    fun eachListsExportModeExportsItsSelectionWithItsPathAndType() {
        Backend.login()
        check(exportAllFrom(DealerIndexActivity::class.java, Intent(), "merchant"), "已选 10 项")
        check(exportAllFrom(ConsumerActivity::class.java, Intent(), "consumer"), "灯网消费者，已选 10 项")
        check(exportAllFrom(DistributorActivity::class.java, Intent(), "clerk_list"), "已选 10 项")
        // The clerk screen reads its mid from the ClerkData extra, and "d001" appears in the
        // condition text.
        val clerk = Intent().putExtra(ParamKeys.data, ClerkBean.ClerkData(mid = "d001"))
        check(exportAllFrom(DistributorSecondActivity::class.java, clerk, "clerk_order"), "编号：d001，全部分销员，已选 10 项")
        // The order list takes its mid and type from extras; the type also names the export record
        // checked.
        val orders = Intent().putExtra(ParamKeys.mid, "m001").putExtra(ParamKeys.type, "report_order")
        check(exportAllFrom(OrderListActivity::class.java, orders, "report_order"), "编号：m001，已选 10 项")
    }
}
