/*
 * Tests the dealers list reached from Me: search narrows it to three matches in a fixed order. A
 * dealer row opens its detail, which shows an id, an address, and a visible sales row. The sales
 * row opens the order list, whose header shows that dealer's member number.
 */
package deng.com.operation.me

import android.view.View
import deng.com.operation.Backend
import deng.com.operation.R
import deng.com.operation.ui.me.dealer.DealerIndexActivity
import deng.com.operation.ui.me.dealer.MerchantInfoActivity
import deng.com.operation.ui.report.OrderListActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DealerTest {

    @Test
    fun dealerSearchOpensMemberDetailWhoseSalesRowOpensItsOrders() {
        val dealers = openFromMe(R.id.dealerMenu) as DealerIndexActivity
        val list = dealers.findViewById<View>(R.id.dealerRv)
        Backend.waitFor { shown(list, R.id.tv_nickName).size == 10 }
        search(dealers, "照明")
        // The search term matches three dealers, listed in the order asserted next.
        Backend.waitFor { shown(list, R.id.tv_nickName).size == 3 }
        assertEquals(listOf("会员名称：天河照明", "会员名称：南山智能照明", "会员名称：珠江照明"), shown(list, R.id.tv_nickName))

        row(list, "天河照明").findViewById<View>(R.id.ll_merchant).performClick()
        val info = next(dealers, MerchantInfoActivity::class.java)
        Backend.waitFor { text(info, R.id.merchant_id).isNotEmpty() }
        assertEquals("编号：m003", text(info, R.id.merchant_id))
        // Only the label prefix is checked, not the address after it.
        assertEquals(true, text(info, R.id.auth_area).startsWith("授权地址："))
        val sales = info.findViewById<View>(R.id.ll_check_sale)
        assertEquals(View.VISIBLE, sales.visibility)

        sales.performClick()
        val orders = next(info, OrderListActivity::class.java)
        val header = orders.findViewById<View>(R.id.orderListRv)
        // The header is the first view in the order list, read with the same helper as the rows.
        Backend.waitFor { shown(header, R.id.tv_user_num) == listOf("会员编号：m003") }
    }
}
