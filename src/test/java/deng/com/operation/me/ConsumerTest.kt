/*
 * Tests ConsumerActivity, whose two tabs each hold a consumer list. openEshopTab opens the screen
 * from Me, waits until both tab fragments have views and their first pages have loaded, then shows
 * the second tab. The tests check that search and drawer filters apply only to the tab shown, and
 * that each tab keeps its own filter. They also check that a consumer row opens a detail screen
 * without the sales row, and that search still works after the activity is recreated.
 */
package deng.com.operation.me

import android.support.design.widget.TabLayout
import android.view.View
import deng.com.operation.Backend
import deng.com.operation.R
import deng.com.operation.ui.me.consumer.ConsumerActivity
import deng.com.operation.ui.me.dealer.MerchantInfoActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConsumerTest {
    private lateinit var screen: ConsumerActivity
    /**
     * One list view per tab, in tab order: index 0 is the first tab, index 1 the second.
     */
    private lateinit var lists: List<View>

    /** Opens the consumers from Me, waits for both tabs' first pages and shows the 易商城 tab. */
    private fun openEshopTab() {
        screen = openFromMe(R.id.consumerMenu) as ConsumerActivity
        // Tab lists are read only after every fragment has created its view.
        Backend.waitFor { screen.fragmentList.all { it.view != null } }
        lists = screen.fragmentList.map { it.view!!.findViewById<View>(R.id.consumerRv) }
        // each tab lists its own pagetype: 12 灯网 consumers (page 1 of 2), 3 of 易商城
        Backend.waitFor { shown(lists[0], R.id.tv_nickName).size == 10 && shown(lists[1], R.id.tv_nickName).size == 3 }
        assertEquals(listOf("会员名称：马超", "会员名称：朱琳", "会员名称：胡军"), shown(lists[1], R.id.tv_nickName))
        // From here on, search and filters act on the second tab.
        screen.findViewById<TabLayout>(R.id.consumerTab).getTabAt(1)!!.select()
    }

    @Test
    fun searchActsOnTheTabShownAndARowOpensTheConsumerDetailWithoutSalesRow() {
        openEshopTab()
        search(screen, "朱琳")
        Backend.waitFor { shown(lists[1], R.id.tv_nickName) == listOf("会员名称：朱琳") }
        // The first tab keeps its full first page of 10.
        assertEquals(10, shown(lists[0], R.id.tv_nickName).size)

        row(lists[1], "朱琳").findViewById<View>(R.id.ll_merchant).performClick()
        val info = next(screen, MerchantInfoActivity::class.java)
        Backend.waitFor { text(info, R.id.merchant_id).isNotEmpty() }
        assertEquals("编号：c014", text(info, R.id.merchant_id))
        assertEquals("最后登录时间：2026-09-05 14:28:00", text(info, R.id.auth_area))
        // For a consumer the sales row is hidden.
        assertEquals(View.GONE, info.findViewById<View>(R.id.ll_check_sale).visibility)
    }

    @Test
    fun drawerChoiceReloadsOnlyTheTabShownKeepingItsPageType() {
        openEshopTab()
        filter(screen, R.id.userTypeRv, "VIP会员")
        Backend.waitFor { shown(lists[1], R.id.tv_nickName) == listOf("会员名称：马超") }
        // The drawer choice leaves the first tab unchanged.
        assertEquals(10, shown(lists[0], R.id.tv_nickName).size)
    }

    @Test
    fun eachTabKeepsItsOwnDrawerChoiceWhenTheOtherTabChoosesMore() {
        openEshopTab()
        val tabs = screen.findViewById<TabLayout>(R.id.consumerTab)
        tabs.getTabAt(0)!!.select()
        // The state filter is set while the first tab is shown.
        filter(screen, R.id.stateRv, "冻结")
        Backend.waitFor { shown(lists[0], R.id.tv_nickName) == listOf("会员名称：刘洋") }
        tabs.getTabAt(1)!!.select()
        filter(screen, R.id.userTypeRv, "VIP会员") // the drawer still holds 冻结: frozen VIP 易商城 consumers, none
        Backend.waitFor { shown(lists[1], R.id.tv_nickName).isEmpty() }

        tabs.getTabAt(0)!!.select()
        // Refreshing the first tab keeps its one frozen row, so the second tab's later choice did
        // not reach it.
        refresh(lists[0])
        assertEquals(listOf("会员名称：刘洋"), shown(lists[0], R.id.tv_nickName))
    }

    @Test
    fun aRecreatedScreenSearchesTheTabItShows() {
        Backend.login()
        val screen = Robolectric.buildActivity(ConsumerActivity::class.java).setup()
        Backend.waitFor { screen.get().fragmentList.all { it.view != null } }
        // recreate() rebuilds the activity; its fragments are waited for again before searching.
        val again = screen.recreate().get()
        Backend.waitFor { again.fragmentList.all { it.view != null } }
        search(again, "刘洋")
        // The recreated screen shows the first tab, and search applies to that tab's list.
        Backend.waitFor { shown(again.fragmentList[0].view!!.findViewById(R.id.consumerRv), R.id.tv_nickName) == listOf("会员名称：刘洋") }
    }
}
