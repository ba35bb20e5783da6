/*
 * Robolectric tests of the sales report tab and the day sales screen: the report's search and user
 * type filter with the total they show, the popup that starts the export and history screens,
 * paging the day list, and a page that failed or was refused being asked for again. Screens are
 * built directly after Backend.login, and list loads are awaited by row count rather than by time.
 */
package deng.com.operation.sale

import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import com.jcodecraeer.xrecyclerview.XRecyclerView
import deng.com.operation.Backend
import deng.com.operation.R
import deng.com.operation.constant.ParamKeys
import deng.com.operation.home.Lists
import deng.com.operation.home.Lists.rows
import deng.com.operation.home.Lists.text
import deng.com.operation.ui.home.MainActivity
import deng.com.operation.ui.home.SaleFragment
import deng.com.operation.ui.sale.DaySaleActivity
import deng.com.operation.ui.sale.ExportDataActivity
import deng.com.operation.ui.sale.HistoryExportActivity
import deng.com.operation.util.crypto.UserPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SaleTest {
    @Test
    fun saleTabSearchesAndFiltersTheReport_andItsPopupOpensExportAndHistory() {
        Backend.login()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.tabSale).performClick()
        // The cast relies on the sale fragment being second in the manager once its tab is chosen.
        val sale = main.supportFragmentManager.fragments[1] as SaleFragment
        val v = sale.view!!
        val rv = v.findViewById<XRecyclerView>(R.id.saleRv)
        Backend.waitFor { rows(rv) == 10 }
        // tv_total counts the whole report, not the ten rows of the first page.
        assertEquals("27", text(v, R.id.tv_total))

        val search = v.findViewById<EditText>(R.id.searchEdit)
        search.setText("南海")
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        Backend.waitFor { rows(rv) == 1 }
        search.setText("")

        v.findViewById<View>(R.id.rightText).performClick()
        Lists.slide(v.findViewById(R.id.saleReportDrawer))
        assertTrue(sale.isDrawerOpen())
        // The second user type choice; confirm then reloads the report with it.
        v.findViewById<RecyclerView>(R.id.userTypeRv).getChildAt(1).performClick() // 加盟商
        v.findViewById<View>(R.id.confirm).performClick()
        Backend.waitFor { rows(rv) == 5 }
        Lists.slide(v.findViewById(R.id.saleReportDrawer))
        assertEquals("8", text(v, R.id.tv_total))
        assertFalse(sale.isDrawerOpen())

        // Each call clicks rightImg again and takes the newest popup window, so each menu item is
        // tapped on a freshly shown popup.
        val popup = { v.findViewById<View>(R.id.rightImg).performClick(); shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView }
        popup().findViewById<View>(R.id.ll_export).performClick()
        // Export gets the report's url under ParamKeys.url, history gets a type under
        // ParamKeys.type; the day screen below passes index to both.
        assertEquals("report/list", (Lists.next() as ExportDataActivity).intent.getStringExtra(ParamKeys.url))
        popup().findViewById<View>(R.id.ll_history).performClick()
        assertEquals("report_list", (Lists.next() as HistoryExportActivity).intent.getStringExtra(ParamKeys.type))
    }

    @Test
    fun daySalesPageThroughTheDay_andItsButtonsExportIndexOrShowItsHistory() {
        Backend.login()
        val day = Robolectric.buildActivity(DaySaleActivity::class.java).setup().get()
        val rv = day.findViewById<XRecyclerView>(R.id.daySaleRv)
        Backend.waitFor { rows(rv, 0) == 10 }
        Lists.toEnd(rv)
        // Scrolling to the end asks for the next page, and rows(rv, 0) rises from 10 to 11.
        Backend.waitFor { rows(rv, 0) == 11 }

        day.findViewById<View>(R.id.exportSelect).performClick()
        assertEquals("index", (Lists.next() as ExportDataActivity).intent.getStringExtra(ParamKeys.url))
        day.findViewById<View>(R.id.exportSearch).performClick()
        assertEquals("index", (Lists.next() as HistoryExportActivity).intent.getStringExtra(ParamKeys.type))
    }

    @Test
    fun aDaySalesPageThatFailedOrWasRefusedIsAskedForAgain() {
        Backend.login()
        val app = RuntimeEnvironment.getApplication()
        val day = Robolectric.buildActivity(DaySaleActivity::class.java).setup().get()
        val rv = day.findViewById<XRecyclerView>(R.id.daySaleRv)
        Backend.waitFor { rows(rv, 0) == 10 }
        // While offline the load-more fails and the app shows its network toast.
        Backend.offline {
            Lists.toEnd(rv)
            Backend.waitFor { ShadowToast.getTextOfLatestToast() == "网络不给力!" }
        }
        // an expired login opens the login screen; the list still takes the next load-more
        val token = UserPrefs.getToken(app)
        // The token is kept so it can be put back; with the value expired the page is refused and
        // the login screen is started.
        UserPrefs.setToken(app, "expired")
        Lists.toEnd(rv)
        Backend.waitFor { shadowOf(app).peekNextStartedActivity() != null }
        UserPrefs.setToken(app, token)
        Lists.toEnd(rv)
        // After both failures the list still loads its second page, reaching 11.
        Backend.waitFor { rows(rv, 0) == 11 }
    }
}
