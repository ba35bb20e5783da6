/*
 * Shows a paged daily sales report list and offers buttons that open the data-export and
 * export-history screens. Pages are fetched through ApiClient.fetchIndex and handed to
 * SaleReportAdapter together with the refresh flag. The fields pageNum, pageCount and refresh are
 * shared between the pull-to-refresh and load-more listener and the fetch callbacks. A failed or
 * rejected fetch steps pageNum back and ends both list indicators.
 */
package deng.com.operation.ui.sale

import android.content.Intent
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import com.jcodecraeer.xrecyclerview.XRecyclerView
import deng.com.operation.R
import deng.com.operation.api.ApiClient
import deng.com.operation.api.ResultCallback
import deng.com.operation.base.BaseActivity
import deng.com.operation.bean.IndexBean
import deng.com.operation.constant.PageNames
import deng.com.operation.constant.ParamKeys
import deng.com.operation.ui.date.Navigator
import deng.com.operation.ui.home.SaleReportAdapter
import deng.com.operation.util.crypto.showRefreshTimeVisible
import kotlinx.android.synthetic.main.activity_day_sale.*

//日销售统计报表
class DaySaleActivity : BaseActivity(), View.OnClickListener {

    private lateinit var saleAdapter: SaleReportAdapter
    // The same list instance is given to the adapter in initRecyclerView.
    private val saleList = ArrayList<IndexBean.SaleItem>()

    // One-based page that reloadData requests next.
    var pageNum = 1
    //是否刷新的标识
    var refresh = false
    // Starts at 1, so load-more stops after the first page until a response carries page info.
    var pageCount = 1

    override fun getLayoutId() = R.layout.activity_day_sale

    override fun initView() {
        titleText.text = "日销售统计报表"
        searchEdit.hint = "搜索会员账号和名称"
        exportFirstText.text = "导出数据"
        exportSecondText.text = "历史导出"
        initRecyclerView()
        loading.visibility = View.VISIBLE
        // The first load runs with refresh still false.
        reloadData()
    }

    private fun initRecyclerView() {
        daySaleRv.showRefreshTimeVisible()
        daySaleRv.layoutManager = LinearLayoutManager(this)
        saleAdapter = SaleReportAdapter(this, saleList)
        daySaleRv.adapter = saleAdapter
    }

    override fun initData() {

        exportSelect.setOnClickListener(this)
        exportSearch.setOnClickListener(this)

        daySaleRv.setLoadingListener(object: XRecyclerView.LoadingListener{
            override fun onRefresh() {
                refresh = true
                pageNum = 1
                reloadData()
            }

            override fun onLoadMore() {
                refresh = false
                // For example, with pageCount 3 and pageNum 3, no request is made and the list is
                // marked as having no more pages.
                if (pageNum >= pageCount){
                    daySaleRv.setNoMore(true)
                } else {
                    pageNum++
                    reloadData()
                }
            }
        })
    }

    override fun onClick(v: View?) {
        // A null view throws here.
        when (v!!.id) {
            R.id.exportSelect -> {
                val intent = Intent(this, ExportDataActivity::class.java)
                intent.putExtra(ParamKeys.url, "index")
                intent.putExtra(ParamKeys.history, PageNames.indexPage)
                startActivity(intent)
            }
            R.id.exportSearch -> {
                Navigator.startHistoryExport(this, PageNames.indexPage)
            }
        }
    }

    private fun reloadData() {
        ApiClient.instance.fetchIndex(pageNum, object : ResultCallback<IndexBean> {
            override fun onFailure(e: Throwable) {
                showToast("网络不给力!")
                loading.visibility = View.GONE
                // A failed page is asked for again by the next load-more.
                if (pageNum > 1) pageNum--
                daySaleRv.refreshComplete()
                daySaleRv.loadMoreComplete()
            }

            override fun onSuccess(t: IndexBean) {
                loading.visibility = View.GONE
                if (t.code == 0) {
                    onDataLoaded(t)
                } else if (t.code == 2000003){
                    Navigator.startLogin(this@DaySaleActivity)
                } else {
                    showToast(t.message)
                }
                // Any non-zero code rolls back the page and ends the spinners, just as onFailure
                // does. Code 0 leaves that to onDataLoaded.
                if (t.code != 0) {
                    if (pageNum > 1) pageNum--
                    daySaleRv.refreshComplete()
                    daySaleRv.loadMoreComplete()
                }
            }
        })
    }

    private fun onDataLoaded(bean: IndexBean) {
        // When the response has no page info, the previous pageCount is kept.
        bean.page?.run {
            pageCount = count
        }
        // Passes the refresh flag set by the last listener call.
        saleAdapter.addItems(bean.data.list, refresh)
        daySaleRv.refreshComplete()
        daySaleRv.loadMoreComplete()
    }

}
