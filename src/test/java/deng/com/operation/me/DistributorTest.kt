/*
 * Tests the distributors list and a distributor's detail screen, which has two clerk tabs: all
 * clerks and clerks with orders. openSalesTabOfFirstDistributor searches the list, opens the
 * match, waits until both tabs' lists have loaded, and shows the sales tab. The tests check that
 * search and drawer filters affect only the shown tab, and that each tab keeps its own filter.
 * They check that a clerk row opens its orders, and that a page that failed to load is requested
 * again, both on the list and on a detail tab. They also check that clerk answers arriving after
 * the detail screen closes raise no RxJava errors.
 */
package deng.com.operation.me

import android.support.design.widget.TabLayout
import android.support.v7.widget.RecyclerView
import android.view.View
import com.jcodecraeer.xrecyclerview.XRecyclerView
import deng.com.operation.Backend
import deng.com.operation.R
import deng.com.operation.home.Lists
import deng.com.operation.ui.me.distributor.DistributorActivity
import deng.com.operation.ui.me.distributor.DistributorSecondActivity
import deng.com.operation.ui.report.OrderListActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DistributorTest {
    /**
     * The same label id names rows in the distributors list and in both clerk lists.
     */
    private val name = R.id.tv_distributor_name
    /**
     * Both are set by openSalesTabOfFirstDistributor before a test reads them.
     */
    private lateinit var detail: DistributorSecondActivity
    private lateinit var tabs: List<View>

    /** Distributors from Me, searched for 陈静分销, whose row opens its detail on the 下单 (sales) tab. */
    private fun openSalesTabOfFirstDistributor() {
        val distributors = openFromMe(R.id.distributorMenu) as DistributorActivity
        val list = distributors.findViewById<View>(R.id.distributorRv)
        Backend.waitFor { shown(list, name).size == 10 }
        search(distributors, "陈静")
        Backend.waitFor { shown(list, name) == listOf("陈静分销") }
        row(list, "陈静分销").findViewById<View>(R.id.ll_merchant).performClick()

        detail = next(distributors, DistributorSecondActivity::class.java)
        assertEquals("会员名称：陈静分销", text(detail, R.id.tv_nickname))
        // The clerk total (11) equals the row count of the all tab across its two pages.
        assertEquals("11", text(detail, R.id.tv_allclerk))
        // Tab lists are read only after both fragments have created their views.
        Backend.waitFor { detail.fragments.all { it.view != null } }
        tabs = detail.fragments.map { it.view!!.findViewById<View>(R.id.clerkRv) }
        // all: 11 clerks (page 1 of 2); sales: the 6 with orders
        Backend.waitFor { shown(tabs[0], name).size == 10 && shown(tabs[1], name).size == 6 }
        // The sales tab is now shown, so search and filters act on it.
        detail.findViewById<TabLayout>(R.id.tabLayout).getTabAt(1)!!.select()
    }

    @Test
    fun distributorDetailSearchesTheTabShownAndAClerkRowOpensItsOrders() {
        openSalesTabOfFirstDistributor()
        search(detail, "李娜")
        Backend.waitFor { shown(tabs[1], name) == listOf("李娜(分销员)") }
        // The all tab keeps its first page of 10.
        assertEquals(10, shown(tabs[0], name).size)

        row(tabs[1], "李娜").findViewById<View>(R.id.ll_merchant).performClick()
        val orders = next(detail, OrderListActivity::class.java)
        val header = orders.findViewById<View>(R.id.orderListRv)
        Backend.waitFor { shown(header, R.id.tv_user_num) == listOf("分销商编号：s001") }
    }

    @Test
    fun drawerChoiceReloadsOnlyTheDetailTabShown() {
        openSalesTabOfFirstDistributor()
        filter(detail, R.id.userTypeRv, "网店分销员")
        // Three sales clerks match this type, in this order.
        Backend.waitFor { shown(tabs[1], name) == listOf("刘洋(分销员)", "杨磊(分销员)", "赵勇(分销员)") }
        assertEquals(10, shown(tabs[0], name).size)
    }

    @Test
    fun eachDetailTabKeepsItsOwnDrawerChoiceWhenTheOtherTabChoosesMore() {
        openSalesTabOfFirstDistributor()
        val tabLayout = detail.findViewById<TabLayout>(R.id.tabLayout)
        tabLayout.getTabAt(0)!!.select()
        // The state filter is set while the all tab is shown.
        filter(detail, R.id.stateRv, "冻结")
        Backend.waitFor { shown(tabs[0], name) == listOf("孙丽(分销员)") }
        tabLayout.getTabAt(1)!!.select()
        filter(detail, R.id.userTypeRv, "门店分销员") // the drawer still holds 冻结: no frozen store clerk
        Backend.waitFor { shown(tabs[1], name).isEmpty() }

        tabLayout.getTabAt(0)!!.select()
        // Refreshing the all tab keeps its single row, so the sales tab's choice did not reach it.
        refresh(tabs[0])
        assertEquals(listOf("孙丽(分销员)"), shown(tabs[0], name))
    }

    @Test
    fun aPageThatFailedIsAskedForAgain_onTheDistributorsAndADetailTab() {
        val distributors = openFromMe(R.id.distributorMenu) as DistributorActivity
        val list = distributors.findViewById<XRecyclerView>(R.id.distributorRv)
        Backend.waitFor { shown(list, name).size == 10 }
        Backend.offline {
            Lists.toEnd(list)
            // Reaching the end raises the page to 2 as the request starts.
            assertEquals(2, distributors.page)
            // The failed request puts the page back to 1, so the same page is asked for again.
            Backend.waitFor { distributors.page == 1 }
        }
        Lists.toEnd(list)
        // Back online, the same gesture loads page 2: 10 + 1 = 11 rows.
        Backend.waitFor { shown(list, name).size == 11 }

        openSalesTabOfFirstDistributor()
        // The first tab's fragment, whose page counter is checked.
        val clerks = detail.fragments[0]
        // the tab's last row laid out, the list comes to rest
        val toEnd = { shown(tabs[0], name); (tabs[0] as XRecyclerView).onScrollStateChanged(RecyclerView.SCROLL_STATE_IDLE) }
        Backend.offline {
            toEnd()
            // The tab's page rises to 2, then falls back to 1 when the request fails.
            assertEquals(2, clerks.page)
            Backend.waitFor { clerks.page == 1 }
        }
        toEnd()
        // The retry adds the 11th clerk.
        Backend.waitFor { shown(tabs[0], name).size == 11 }
    }

    @Test
    fun clerksThatArriveAfterTheDetailClosedAreDropped() {
        openSalesTabOfFirstDistributor()
        // A second detail screen is built from the same intent and counts as ready once both tab
        // fragments have views.
        val late = Lists.answersAfterClosing(DistributorSecondActivity::class.java, detail.intent) {
            (it as DistributorSecondActivity).fragments.all { tab -> tab.view != null }
        }
        // No late clerk answer reached RxJava's global error handler.
        assertEquals(emptyList<Throwable>(), late)
    }
}
