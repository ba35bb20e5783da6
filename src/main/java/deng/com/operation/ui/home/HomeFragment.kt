/*
 * The home tab: a summary header sits above a paged sales list in an XRecyclerView. The header
 * holds the dealer, franchisee, total and amount figures and a list of area paths. initView sets
 * up the title bar, inflates and binds the header, and requests page 1 with a loading indicator.
 * initData installs the pull-to-refresh and load-more listeners. The listeners share currentPage,
 * totalPages and refreshing with the callbacks of loadIndex. If a page fails or comes back with a
 * nonzero code, the callbacks move currentPage back so that the next load-more asks for the same
 * page again.
 */
package deng.com.operation.ui.home

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.jcodecraeer.xrecyclerview.XRecyclerView
import com.jcodecraeer.xrecyclerview.progressindicator.AVLoadingIndicatorView
import deng.com.operation.R
import deng.com.operation.api.ApiClient
import deng.com.operation.api.ResultCallback
import deng.com.operation.base.BaseFragment
import deng.com.operation.bean.IndexBean
import deng.com.operation.ui.date.Navigator
import deng.com.operation.util.crypto.showRefreshTimeVisible
import deng.com.operation.util.crypto.inflateLayout
import deng.com.operation.widget.WholeLineMenu

class HomeFragment : BaseFragment(), View.OnClickListener {
    /**
     * Passed as the second argument to saleAdapter.addItems. It is true after a pull-to-refresh,
     * false after a load-more, and still false for the first load.
     */
    var refreshing: Boolean = false
    private lateinit var saleAdapter: SaleReportAdapter
    private lateinit var areaAdapter: AreaAdapter
    private lateinit var mChangeArea: RecyclerView
    /**
     * This list is handed to AreaAdapter when the adapter is built; later changes go through the
     * adapter's clearItems and addItems.
     */
    private var areas = ArrayList<MutableList<String>>()
    private var saleItems = ArrayList<IndexBean.SaleItem>()

    private lateinit var daySaleLine: WholeLineMenu
    private lateinit var tv_dealer: TextView
    private lateinit var tv_franchisees: TextView
    private lateinit var tv_total: TextView
    private lateinit var tv_amount: TextView


    override fun getLayoutId(): Int {
        return R.layout.fragment_home
    }

    override fun initView() {
        // INVISIBLE rather than GONE keeps the back icon's space in the title bar, so the title
        // does not shift.
        requireView().findViewById<ImageView>(R.id.backImg).visibility = View.INVISIBLE
        requireView().findViewById<TextView>(R.id.titleText).text = "云禾运营中心管理系统"
        requireView().findViewById<LinearLayout>(R.id.rightActionLinear).visibility =
            View.GONE

        initRecycler()
    }


    private fun initRecycler() {
        requireView().findViewById<XRecyclerView>(R.id.homeRv).showRefreshTimeVisible()
        requireView().findViewById<XRecyclerView>(R.id.homeRv).layoutManager = LinearLayoutManager(activity)
        saleAdapter = SaleReportAdapter(activity, saleItems)
        val header =
            requireView().findViewById<LinearLayout>(R.id.homeRoot).inflateLayout(R.layout.include_home_header)
        requireView().findViewById<XRecyclerView>(R.id.homeRv).addHeaderView(header)
        // bindHeader must run before loadIndex. The callbacks write into the lateinit header views
        // and areaAdapter, and reading those before they are assigned throws.
        bindHeader(header)
        requireView().findViewById<XRecyclerView>(R.id.homeRv).adapter = saleAdapter
        requireView().findViewById<XRecyclerView>(R.id.homeRv).isFocusable = false

        // Only the first load shows this indicator, but every callback hides it, so it never stays
        // up after refreshes or load-mores.
        requireView().findViewById<AVLoadingIndicatorView>(R.id.loading_frag).visibility = View.VISIBLE
        loadIndex()
    }

    private fun bindHeader(headView: View) {
        mChangeArea = headView.findViewById(R.id.mChangeArea)
        tv_dealer = headView.findViewById(R.id.tv_dealer)
        tv_total = headView.findViewById(R.id.tv_total)
        tv_franchisees = headView.findViewById(R.id.tv_franchisees)
        tv_amount = headView.findViewById(R.id.tv_amount)
        daySaleLine = headView.findViewById(R.id.daySaleLine)
        initAreaList()
        daySaleLine.setOnClickListener(this)
    }

    private fun initAreaList() {
        mChangeArea.layoutManager = LinearLayoutManager(activity)
        areaAdapter = AreaAdapter(activity, areas)
        mChangeArea.adapter = areaAdapter
    }

    /**
     * totalPages starts at 1, so a load-more before the first successful response finds
     * currentPage 1 >= totalPages 1 and just sets no-more.
     */
    var totalPages = 1
    var currentPage = 1
    private fun loadIndex() {
        ApiClient.instance.fetchIndex(currentPage, object : ResultCallback<IndexBean> {
            override fun onFailure(e: Throwable) {
                // An answer that comes after the view is gone has nothing left to show.
                if (view == null) return
                // A failed page is asked for again by the next load-more.
                if (currentPage > 1) currentPage--
                requireView().findViewById<AVLoadingIndicatorView>(R.id.loading_frag).visibility = View.GONE
                // loadIndex serves the first load, refreshes and load-mores alike, so both
                // completions are called to end whichever indicator is running.
                requireView().findViewById<XRecyclerView>(R.id.homeRv).refreshComplete()
                requireView().findViewById<XRecyclerView>(R.id.homeRv).loadMoreComplete()

            }

            override fun onSuccess(t: IndexBean) {
                // Same guard as in onFailure: a response that arrives after the view is destroyed
                // is dropped.
                if (view == null) return
                requireView().findViewById<AVLoadingIndicatorView>(R.id.loading_frag).visibility = View.GONE
                if (t.code == 0) {
                    // A response with code 0 must carry page, or the !! throws; its count caps how
                    // far load-more can go.
                    totalPages = t.page!!.count
                    bindData(t.data)
                } else if (t.code == 2000003) {
                    // Navigator.startLogin clears the token and posts logout, which makes
                    // MainActivity finish behind the login screen.
                    Navigator.startLogin(activity)
                } else {
                    showToast(t.message)
                }
                // Example: a load-more raised currentPage from 2 to 3 and the reply has a nonzero
                // code, so currentPage goes back to 2 and the next load-more asks for page 3
                // again. Page 1 is never lowered.
                if (t.code != 0 && currentPage > 1) currentPage--
                requireView().findViewById<XRecyclerView>(R.id.homeRv).refreshComplete()
                requireView().findViewById<XRecyclerView>(R.id.homeRv).loadMoreComplete()
            }
        })
    }

    /**
     * base is optional and only refreshes the header when present, while the sales list is passed
     * on every time.
     */
    private fun bindData(data: IndexBean.IndexData) {
        data.base?.let { bindBase(it) }
        // refreshing still holds the value set by whichever gesture started this load.
        saleAdapter.addItems(data.list, refreshing)

    }


    private fun bindBase(item: IndexBean.BaseItem) {
        tv_dealer.text = item.dealer
        tv_franchisees.text = item.franchisees
        tv_total.text = item.total
        tv_amount.text = item.amount

        // Clearing first makes each response replace the area list instead of appending to it; map
        // copies each inner list into the MutableList type the adapter holds.
        areaAdapter.clearItems()
        areaAdapter.addItems(item.arealist.map { it.toMutableList() })
    }

    override fun initData() {
        // Refresh and load-more only work once this listener is set. The initial load from
        // initView does not depend on it.
        requireView().findViewById<XRecyclerView>(R.id.homeRv).setLoadingListener(object : XRecyclerView.LoadingListener {
            // 下拉刷新
            override fun onRefresh() {
                refreshing = true
                // Back to page 1; totalPages is updated again when this response succeeds.
                currentPage = 1
                loadIndex()

            }

            // 上拉加载更多
            override fun onLoadMore() {
                refreshing = false
                // Example: with totalPages 3 and currentPage 3, no request is sent and the list
                // shows that there is nothing more.
                if (currentPage >= totalPages) {
                    requireView().findViewById<XRecyclerView>(R.id.homeRv)
                        .setNoMore(true)
                } else {
                    // The page is raised before the request, and the callbacks lower it again if
                    // the page is not delivered.
                    currentPage++
                    loadIndex()
                }
            }
        })
    }

    override fun onClick(view: View?) {
        // Only daySaleLine registers this fragment as its click listener; a null view throws
        // because of !!.
        when (view!!.id) {
            R.id.daySaleLine -> Navigator.startDaySale(activity)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
