/*
 * Tests the home tab of MainActivity. Before each test, start logs in, builds the main screen,
 * waits for the first rows of the home list and lets layout finish. The tests check the summary
 * figures and the area path, that a row opens that member's orders and the day-sales line opens
 * day sales, and that paging and pull-to-refresh work. They also check that late answers after
 * closing raise no RxJava errors. Row counts come from Lists.rows, which excludes the list's
 * refresh and header rows.
 */
package deng.com.operation.home

import android.support.v7.widget.RecyclerView
import android.view.View
import com.jcodecraeer.xrecyclerview.XRecyclerView
import deng.com.operation.Backend
import deng.com.operation.R
import deng.com.operation.home.Lists.rows
import deng.com.operation.home.Lists.text
import deng.com.operation.ui.home.HomeFragment
import deng.com.operation.ui.home.MainActivity
import deng.com.operation.ui.report.OrderListActivity
import deng.com.operation.ui.sale.DaySaleActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    private lateinit var main: MainActivity
    private lateinit var rv: XRecyclerView

    @Before
    fun start() {
        Backend.login()
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        rv = main.findViewById(R.id.homeRv)
        // Rows are counted only after the first page arrives; settle then lets the queued layout
        // run so child views exist.
        Backend.waitFor { rows(rv) > 0 }
        Lists.settle()
    }

    @Test
    fun homeShowsTheNetworkAndItsSales_andOpensDaySalesAndAMembersOrders() {
        val v = main.window.decorView
        // The four summary TextViews are read in this order: dealers, franchisees, total and
        // amount.
        assertEquals(listOf("7", "5", "27", "23405.70"), listOf(R.id.tv_dealer, R.id.tv_franchisees, R.id.tv_total, R.id.tv_amount).map { text(v, it) })
        val areas = main.findViewById<RecyclerView>(R.id.mChangeArea)
        // The area strip's second child holds the full province > city > town path.
        assertEquals("广东省 > 中山市 > 古镇镇", text(areas.getChildAt(1), R.id.tv_area))
        // The first page holds 10 rows.
        assertEquals(10, rows(rv))
        // Lists.row scrolls adapter position 0 + 2 into view, skipping the refresh row and the
        // header.
        val top = Lists.row(rv, 0)
        assertEquals(listOf("南海灯饰城", "12", "5921.40"), listOf(R.id.tv_user_name, R.id.tv_user_total, R.id.tv_user_amount).map { text(top, it) })

        top.performClick()
        val orders = Lists.next() as OrderListActivity
        // The orders screen fills its nickname asynchronously, so the test waits rather than
        // asserts.
        Backend.waitFor { text(orders.window.decorView, R.id.tv_nickname) == "会员名称：南海灯饰城" }
        main.findViewById<View>(R.id.daySaleLine).performClick()
        assertTrue(Lists.next() is DaySaleActivity)
    }

    @Test
    fun loadMoreAppendsUntilTheLastPage_andPullingRefreshesFromPageOne() {
        val home = main.supportFragmentManager.fragments[0] as HomeFragment
        Lists.toEnd(rv)
        // The second page adds a single row: 10 + 1 = 11 across 2 pages.
        Backend.waitFor { rows(rv) == 11 }
        assertEquals(2, home.totalPages)
        // Reaching the end on the last page asks for nothing more: currentPage stays 2 and the
        // count stays 11.
        Lists.toEnd(rv)
        Lists.settle()
        assertEquals(listOf(2, 11), listOf(home.currentPage, rows(rv)))

        Lists.pull(rv)
        // A pull replaces all rows with page 1, so the count drops back to 10.
        Backend.waitFor { rows(rv) == 10 }
        assertEquals(1, home.currentPage)
        Lists.toEnd(rv)
        // After refreshing, load-more starts again from page 2.
        Backend.waitFor { rows(rv) == 11 }
    }

    @Test
    fun pagesThatArriveAfterTheScreenClosedAreDropped() {
        // An empty list means no late answer reached RxJava's global error handler; the lambda
        // waits until the home list view exists.
        assertEquals(emptyList<Throwable>(), Lists.answersAfterClosing(MainActivity::class.java) { it.findViewById<View>(R.id.homeRv) != null })
    }
}
