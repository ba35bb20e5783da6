/*
 * Robolectric tests of the order list screen, started with a mid and a type extra as member and
 * distributor rows do: its header, search by order number, the order page a row opens, the time
 * scope picker and the filter drawer. Each test goes through open, which logs in, builds the
 * screen into a and rv and waits for the first ten rows, so later waits on row counts measure how
 * a choice narrowed or restored that page. openOrder chains search, row click and the started
 * screen, returning the order page only once its goods have loaded.
 */
package deng.com.operation.report

import android.content.Intent
import android.support.v4.app.DialogFragment
import android.support.v4.widget.DrawerLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.DatePicker
import android.widget.EditText
import com.jcodecraeer.xrecyclerview.XRecyclerView
import deng.com.operation.Backend
import deng.com.operation.R
import deng.com.operation.constant.ParamKeys
import deng.com.operation.home.Lists
import deng.com.operation.home.Lists.rows
import deng.com.operation.home.Lists.text
import deng.com.operation.ui.report.OrderInfoActivity
import deng.com.operation.ui.report.OrderListActivity
import deng.com.operation.ui.sale.ScreenFilterFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class OrderListTest {
    private lateinit var a: OrderListActivity
    private lateinit var rv: XRecyclerView
    /**
     * Reads from the decor view, so any view of the activity's window is found, the drawer's
     * included.
     */
    private fun text(id: Int) = text(a.window.decorView, id)

    /** Opens the orders of mid as the member (report_order) or distributor (clerk_info) rows do. */
    private fun open(mid: String, type: String?) {
        Backend.login()
        val intent = Intent(RuntimeEnvironment.getApplication(), OrderListActivity::class.java)
        // Calling open again replaces a and rv with a new screen; a null type still puts the key,
        // with a null value.
        a = Robolectric.buildActivity(OrderListActivity::class.java, intent.putExtra(ParamKeys.mid, mid).putExtra(ParamKeys.type, type)).setup().get()
        rv = a.findViewById(R.id.orderListRv)
        Backend.waitFor { rows(rv) == 10 }
    }

    /** Searches an order number, opens its row and returns the order page once loaded. */
    private fun openOrder(oid: String): OrderInfoActivity {
        a.findViewById<EditText>(R.id.searchEdit).setText(oid)
        a.findViewById<EditText>(R.id.searchEdit).onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        // The search must narrow the list to exactly one row, the order searched for.
        Backend.waitFor { rows(rv) == 1 }
        Lists.row(rv, 0).findViewById<View>(R.id.ll_item_order).performClick()
        val info = Lists.next() as OrderInfoActivity
        // Lists.next returns the screen the click started; waiting for goods rows makes sure its
        // detail request has answered before fields are read.
        Backend.waitFor { rows(info.findViewById(R.id.goodsRv)) > 0 }
        return info
    }

    @Test
    fun membersOrdersSearchByNumber_andARowOpensTheOrderWithItsGoods() {
        open("m001", "report_order")
        assertEquals(listOf("会员详情", "会员名称：南海灯饰城", "订单数：12", "￥5921.40"),
                listOf(R.id.titleText, R.id.tv_nickname, R.id.tv_user_amount, R.id.tv_user_total).map { text(it) })
        val info = openOrder("DD202610070003")
        val goods = info.findViewById<XRecyclerView>(R.id.goodsRv)
        assertEquals(listOf("订单编号：DD202610070003", "￥651.00", "联系电话：13500000003"),
                listOf(R.id.tv_order_num, R.id.tv_money, R.id.tv_phone).map { text(info.window.decorView, it) })
        assertEquals(2, rows(goods))
        assertEquals("商品名称：雷士面板灯", text(Lists.row(goods, 0), R.id.goodsName))
    }

    @Test
    fun distributorsOrdersComeFromTheClerkLists() {
        open("s001", "clerk_info")
        assertEquals(listOf("分销商详情", "分销商名称：李娜(分销员)"), listOf(R.id.titleText, R.id.tv_nickname).map { text(it) })
        val info = openOrder("DD202611170008")
        assertEquals("商品名称：华艺水晶吊灯", text(Lists.row(info.findViewById(R.id.goodsRv), 0), R.id.goodsName))
        // started without a type, the screen is the distributor's
        open("s001", null)
        assertEquals(listOf("分销商详情", "分销商名称：李娜(分销员)"), listOf(R.id.titleText, R.id.tv_nickname).map { text(it) })
    }

    @Test
    fun quickTimeChoicesFilterTheOrders_andOtherTimeTakesAStartThenAnEndDate() {
        open("m001", "report_order")
        // Each call opens the picker afresh, lets it settle and returns the list inside the dialog
        // fragment tagged pick, so a choice made earlier can be checked as still selected.
        val pick = { a.findViewById<View>(R.id.ll_date_select).performClick(); Lists.settle()
            (a.supportFragmentManager.findFragmentByTag("pick") as DialogFragment).dialog!!.findViewById<RecyclerView>(R.id.dateSelectRv) }
        assertEquals(listOf("下单时间", ""), listOf(text(R.id.tv_scope_des), text(R.id.tv_scope_time)))
        Lists.row(pick(), 5, 0).performClick() // 上月: 2026-11
        // A quick range reloads at once: the six rows are that range's orders.
        Backend.waitFor { rows(rv) == 6 }
        assertEquals("上月", text(R.id.tv_scope_time))

        val choices = pick()
        // Reopened, the picker keeps the last choice marked: position 5 is selected and 4 is not.
        assertEquals(listOf(false, true), listOf(4, 5).map { Lists.row(choices, it, 0).findViewById<View>(R.id.tv_time).isSelected })
        Lists.row(choices, 7, 0).performClick() // 其他时间
        val dialog = ShadowDialog.getLatestDialog()
        val confirm = dialog.findViewById<View>(R.id.tv_queding)
        // DatePicker months count from zero, so 9 shows as 10 in the scope label.
        dialog.findViewById<DatePicker>(R.id.datePicker).updateDate(2026, 9, 5)
        confirm.performClick()
        Lists.settle()
        // After the first confirm only the start is taken: the label shows it, the button keeps
        // its text and the list still has six rows, with no reload.
        assertEquals(listOf("2026-10-05", "确定", "6"), listOf(text(R.id.tv_scope_time), text(dialog.window!!.decorView, R.id.tv_queding), "" + rows(rv)))
        dialog.findViewById<DatePicker>(R.id.datePicker).updateDate(2026, 9, 9)
        // The same confirm view, clicked again, takes the end date, reloads to three rows and
        // closes the dialog.
        confirm.performClick()
        Backend.waitFor { rows(rv) == 3 }
        assertEquals("2026-10-05~2026-10-09", text(R.id.tv_scope_time))
        assertFalse(dialog.isShowing)
    }

    /**
     * The short h320dp screen keeps the brand list from showing position 9 before the index bar is
     * used.
     */
    @Test
    @Config(qualifiers = "h320dp")
    fun filterDrawerTakesOneChoiceAGroupAndABrandByItsLetter_confirmReloadsAndResetClears() {
        open("m001", "report_order")
        val drawer = a.findViewById<DrawerLayout>(R.id.orderListDrawer)
        a.findViewById<View>(R.id.rightText).performClick()
        Lists.slide(drawer)
        assertTrue(drawer.isDrawerOpen(a.findViewById<View>(R.id.orderListFilter)))
        val states = a.findViewById<RecyclerView>(R.id.stateRv)
        // Status choices are single: picking 3 after 1 leaves only 3 selected, as the next
        // assertion shows.
        for (i in listOf(1, 3)) states.getChildAt(i).performClick().also { Lists.settle() } // 待发货, then 已完成
        assertEquals(listOf(false, false, false, true), (0..3).map { states.getChildAt(it).isSelected })

        a.findViewById<View>(R.id.ll_brand).performClick()
        Lists.settle()
        val filter = a.supportFragmentManager.findFragmentById(R.id.contentFrame) as ScreenFilterFragment
        val brands = a.findViewById<RecyclerView>(R.id.bandRv)
        val shown = brands.layoutManager as LinearLayoutManager
        assertTrue(filter.isBrandPanelOpen() && shown.findLastVisibleItemPosition() < 9)
        val side = a.findViewById<View>(R.id.slide_brand)
        val t = SystemClock.uptimeMillis()
        // Only a down event is sent; its y is a fraction of the bar's height, so the same letter
        // is hit whatever height the bar gets.
        side.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5f, side.height * 18.5f / 27, 0)) // S
        Lists.settle()
        assertTrue(shown.findFirstVisibleItemPosition() > 0 && shown.findLastVisibleItemPosition() >= 9)
        // slide_text echoes the touched letter, and position 9 holds that letter's header.
        assertEquals(listOf("S", "S"), listOf(text(R.id.slide_text), text(brands.findViewHolderForAdapterPosition(9)!!.itemView, R.id.tv_band_title)))
        Lists.row(brands, 11, 0).performClick() // 松下
        Lists.settle()
        assertEquals("松下", text(R.id.tv_band_select))
        assertFalse(filter.isBrandPanelOpen())

        a.findViewById<View>(R.id.confirm).performClick()
        // Confirm reloads the list with the chosen state and brand, and one order matches both.
        Backend.waitFor { rows(rv) == 1 }
        // slide finishes the drawer's animation, after which the drawer is seen to have closed on
        // confirm.
        Lists.slide(drawer)
        assertFalse(drawer.isDrawerOpen(a.findViewById<View>(R.id.orderListFilter)))
        a.findViewById<View>(R.id.reset).performClick()
        Lists.settle()
        // Reset clears the choices on screen; the second confirm then brings back the full first
        // page of ten.
        assertEquals(listOf(false, ""), listOf(states.getChildAt(3).isSelected, text(R.id.tv_band_select)))
        a.findViewById<View>(R.id.confirm).performClick()
        Backend.waitFor { rows(rv) == 10 }
    }
}
