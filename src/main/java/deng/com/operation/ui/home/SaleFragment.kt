/*
 * Shows a paged sales report list with a header of totals, a search box, a filter drawer and a
 * time-scope picker, all of which feed one list request. initView binds the header and recycler,
 * adds the filter fragment, then loads the filter options and the first page. Search, filter
 * changes, time picks, pull-to-refresh and load-more each set page, refreshing and the keyword
 * before calling fetchList. fetchList sends page, keyword and filterMap to the report list
 * endpoint. bindIndex then writes the totals, stores the page count and hands the items, with the
 * refreshing flag, to the adapter.
 */
package deng.com.operation.ui.home

import android.content.Intent
import android.os.Build
import android.support.annotation.RequiresApi
import android.support.v4.widget.DrawerLayout
import android.support.v7.widget.LinearLayoutManager
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView

import com.jcodecraeer.xrecyclerview.XRecyclerView

import deng.com.operation.R
import deng.com.operation.api.ApiClient
import deng.com.operation.api.ResultCallback
import deng.com.operation.base.BaseActivity
import deng.com.operation.base.BaseFragment
import deng.com.operation.bean.IndexBean
import deng.com.operation.bean.ScreenBean
import deng.com.operation.constant.PageNames
import deng.com.operation.constant.ParamKeys
import deng.com.operation.ui.date.ChoosePicker
import deng.com.operation.ui.date.DatePickerDialog
import deng.com.operation.ui.date.DateSelectDialog
import deng.com.operation.ui.date.Navigator
import deng.com.operation.ui.date.PopupHelper
import deng.com.operation.ui.sale.ExportDataActivity
import deng.com.operation.ui.sale.ScreenFilterFragment
import deng.com.operation.util.crypto.TextUtil
import deng.com.operation.util.crypto.showRefreshTimeVisible
import deng.com.operation.util.crypto.inflateLayout
import kotlinx.android.synthetic.main.fragment_sale.*

class SaleFragment : BaseFragment(), View.OnClickListener, ScreenFilterFragment.ScreenListener {

    // One-based page last requested. Load-more raises it, and fetchList steps it back when a later
    // page fails or returns a non-zero code, so the next load-more asks for that page again.
    var page: Int = 1
    // Page count from the last response that carried page info. Starting at 1 makes load-more stop
    // until a response says there are more pages.
    var totalPages = 1
    // True for every path that restarts at page 1 and false for load-more; bindIndex passes it on
    // to addItems.
    var refreshing: Boolean = false

    private lateinit var scopeDesText: TextView
    private lateinit var scopeTimeText: TextView
    private lateinit var totalText: TextView
    private lateinit var amountText: TextView
    private lateinit var saleAdapter: SaleReportAdapter
    private lateinit var dateSelectLayout: LinearLayout
    // Search text taken when page 1 is fetched and reused for every later page.
    private var keyword: String = ""
    // Identifies this screen to both the filter-options request and the filter fragment.
    private val pageType: String = PageNames.reportListPage
    private var popupWindow: PopupWindow? = null
    private var filterFragment: ScreenFilterFragment? = null
    // Query parameters sent with every list request; onFilterChanged replaces the whole map with
    // the one the filter fragment hands back.
    private var filterMap: HashMap<String, String> = HashMap()
    // Built once, on the first filter-options response that has a non-empty list; until then the
    // date row does nothing.
    private var choosePicker: ChoosePicker? = null
    private var saleItems: ArrayList<IndexBean.SaleItem> = ArrayList()

    override fun getLayoutId(): Int {
        return R.layout.fragment_sale
    }

    override fun initView() {
        initSearch()
        backImg.visibility = View.GONE
        titleText.text = ""
        rightText.text = ""
        rightText.visibility = View.VISIBLE
        rightImg.visibility = View.VISIBLE
        rightImg.setImageResource(R.drawable.nav_more)
        loading_frag.visibility = View.VISIBLE
        // The header TextViews bound here are written by the filter-options callback and read by
        // initData, so this must run before loadScreen.
        initRecycler()

        // Must come before loadScreen, because updateScreen dereferences filterFragment with !!.
        setupFilter()
        loadScreen()
        fetchList()
    }

    private fun initSearch() {
        searchEdit.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                // Only the keyboard's search action restarts the list; returning true consumes it,
                // while other actions fall through to default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    resetAndFetch()
                    return true
                }
                return false
            }

        })
    }

    // Common restart: show the loader, mark the load as a refresh and fetch page 1, which also
    // re-reads the keyword.
    private fun resetAndFetch() {
        loading_frag.visibility = View.VISIBLE
        refreshing = true
        page = 1
        fetchList()
    }

    private fun loadScreen() {
        ApiClient.instance.fetchScreen(pageType, object : ResultCallback<ScreenBean> {
            override fun onSuccess(bean: ScreenBean) {
                // Filter options that arrive after the view is destroyed are dropped.
                if (view == null) return
                if (bean.code == 0) {
                    updateScreen(bean.data)
                } else {
                    showToast(bean.message)
                }
            }

            override fun onFailure(e: Throwable) {
                showToast("")
            }
        })
    }

    private fun setupFilter() {
        filterFragment = ScreenFilterFragment.newInstance(pageType)
        childFragmentManager.beginTransaction().add(R.id.saleReportFilter, filterFragment!!).commit()
        // Locked closed, so swiping cannot open the drawer; only the rightText click opens it
        // through openDrawer.
        saleReportDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        filterFragment!!.setScreenListener(this)
    }

    private fun updateScreen(list: ArrayList<ScreenBean.ScreenData>) {
        filterFragment!!.setScreenData(list)
        buildTimeFilter(list)
    }

    private fun buildTimeFilter(list: ArrayList<ScreenBean.ScreenData>) {
        if (list.size != 0) {
            val timeChoices = ArrayList<ScreenBean.ChooseItem>()
            for (screenData in list) {
                // Only entries keyed "time" with at least one choice count. If several match,
                // their choices are pooled and the label shows the last entry's name.
                when (screenData.key) {
                    "time" -> if (screenData.choose.size > 0) {
                        scopeDesText.text = screenData.name
                        timeChoices.addAll(screenData.choose)
                    }
                    else -> {
                    }
                }
            }

            // The picker is built only once, so later option responses do not change its choices.
            // A non-empty list without a "time" entry still builds it, with no choices.
            if (choosePicker == null) {
                choosePicker = ChoosePicker(
                        activity as BaseActivity, timeChoices)
                choosePicker!!.setSelectListeners(object : DateSelectDialog.OnSelectListener {
                    override fun onSelect(bean: ScreenBean.ChooseItem) {
                        scopeTimeText.text = bean.name
                        filterMap[""] = bean.key1!!.ts
                        filterMap[""] = bean.key1!!.tf
                        loading_frag.visibility = View.VISIBLE
                        refreshing = true
                        page = 1
                        fetchList()
                    }
                }, object : DatePickerDialog.OnDateSetListener {
                    // A start date sets the label to that date alone. The end date appends "~" and
                    // itself, so the label reads start~end, and then reloads page 1.
                    override fun onDateSelected(year: Int, month: Int, day: Int, isStart: Boolean) {
                        val date = TextUtil.formatDate(year, month, day)
                        if (isStart) {
                            filterMap[""] = date
                            scopeTimeText.text = date
                        } else {
                            filterMap[""] = date
                            scopeTimeText.text = scopeTimeText.text.toString() + "~" + date
                            refreshing = true
                            loading_frag.visibility = View.VISIBLE
                            page = 1
                            fetchList()
                        }
                    }
                })
            }
        }
    }

    private fun showTimePicker() {
        choosePicker?.showPicker()
    }

    private fun initRecycler() {
        saleRv.showRefreshTimeVisible()
        saleRv.layoutManager = LinearLayoutManager(activity)
        val headerView = ll_sale_report.inflateLayout(R.layout.include_sale_header)
        saleRv.addHeaderView(headerView)
        bindHeader(headerView)
        saleAdapter = SaleReportAdapter(activity, saleItems)
        saleRv.adapter = saleAdapter
        saleRv.isFocusable = false
    }

    private fun bindHeader(headerView: View) {
        amountText = headerView.findViewById(R.id.tv_amount)
        totalText = headerView.findViewById(R.id.tv_total)
        scopeDesText = headerView.findViewById(R.id.tv_scope_des)
        scopeTimeText = headerView.findViewById(R.id.tv_scope_time)
        dateSelectLayout = headerView.findViewById(R.id.ll_date_select)
    }

    override fun initData() {
        rightImg.setOnClickListener(this)
        rightText.setOnClickListener(this)
        dateSelectLayout.setOnClickListener(this)
        saleRv.setLoadingListener(object : XRecyclerView.LoadingListener {
            override fun onLoadMore() {
                refreshing = false
                // Example: with totalPages 3, load-more fetches pages 2 and 3, and the next one
                // only calls setNoMore.
                if (page >= totalPages) {
                    saleRv.setNoMore(true)
                } else {
                    page += 1
                    fetchList()
                }
            }

            override fun onRefresh() {
                refreshing = true
                page = 1
                fetchList()
            }
        })
    }

    @RequiresApi(Build.VERSION_CODES.KITKAT)
    override fun onClick(v: View?) {
        // Both popup rows also register this fragment as their listener, so their clicks arrive
        // here too.
        when (v!!.id) {
            R.id.rightText -> saleReportDrawer.openDrawer(saleReportFilter)
            R.id.rightImg -> showPopup()
            R.id.ll_date_select -> showTimePicker()
            R.id.ll_history -> {
                // These rows exist only inside the popup that showPopup created, so popupWindow is
                // set whenever they are clicked.
                popupWindow!!.dismiss()
                Navigator.startHistoryExport(activity, PageNames.reportListPage)
            }
            R.id.ll_export -> {
                popupWindow!!.dismiss()
                val intent = Intent(activity, ExportDataActivity::class.java)
                intent.putExtra(ParamKeys.url, "report/list")
                intent.putExtra(ParamKeys.history, PageNames.reportListPage)
                startActivity(intent)
            }
            else -> {
            }
        }
    }

    @RequiresApi(Build.VERSION_CODES.KITKAT)
    private fun showPopup() {
        // The popup is created lazily on first use, and its row listeners are attached only at
        // that time.
        if (popupWindow == null) {
            popupWindow = PopupHelper.createPopup(activity!!)
            popupWindow!!.contentView.findViewById<LinearLayout>(R.id.ll_export).setOnClickListener(this)
            popupWindow!!.contentView.findViewById<LinearLayout>(R.id.ll_history).setOnClickListener(this)
        }

        // Dims the activity window, then drops the popup below the title bar, aligned to the
        // right.
        PopupHelper.dimWindow(activity!!)
        popupWindow!!.showAsDropDown(titleLinear, 0, 0, Gravity.RIGHT)
    }

    override fun onFilterChanged(selectMap: HashMap<String, String>) {
        // Update time scope text
        val ts = selectMap[""]
        val tf = selectMap[""]
        if (ts != null && tf != null) {
            scopeTimeText.text = "$ts~$tf"
        } else {
            scopeTimeText.text = ""
        }
        // The fragment's map replaces the current filters, which drops any values set earlier from
        // the time picker; the list then restarts at page 1 and the drawer closes.
        filterMap = selectMap
        page = 1
        loading_frag.visibility = View.VISIBLE
        refreshing = true
        saleReportDrawer.closeDrawer(saleReportFilter)
        fetchList()
    }

    // An open brand panel inside the filter is closed first. Only otherwise does the drawer itself
    // close.
    fun handleBack() {
        if (filterFragment != null && filterFragment!!.isBrandPanelOpen()) {
            filterFragment!!.closeBrandPanel()
        } else {
            saleReportDrawer.closeDrawer(saleReportFilter)
        }
    }

    fun isDrawerOpen(): Boolean {
        return saleReportDrawer.isDrawerOpen(saleReportFilter)
    }

    private fun fetchList() {
        // Later pages keep the keyword of the first.
        if (page == 1) keyword = searchEdit.text.toString()
        // Every trigger goes through this one request, so page, keyword and filterMap must be set
        // before calling it.
        ApiClient.instance.searchIndex("report/list", page, keyword, filterMap, object : ResultCallback<IndexBean> {
            override fun onSuccess(bean: IndexBean) {
                // An answer that comes after the view is gone has nothing left to show.
                if (view == null) return
                loading_frag.visibility = View.GONE
                if (bean.code == 0) {
                    bindIndex(bean)
                } else if (bean.code == 2000003) {
                    // This response code opens the login screen instead of showing the message.
                    Navigator.startLogin(activity)
                } else {
                    showToast(bean.message)
                }
                // A non-zero code on a later page steps page back. Page 1 is never lowered.
                if (bean.code != 0 && page > 1) page--
                saleRv.refreshComplete()
                // The same request serves both pull-to-refresh and load-more, so both indicators
                // are ended whichever one started it.
                saleRv.loadMoreComplete()
            }

            override fun onFailure(e: Throwable) {
                if (view == null) return
                // A failed page is asked for again by the next load-more.
                if (page > 1) page--
                loading_frag.visibility = View.GONE
                saleRv.refreshComplete()
                saleRv.loadMoreComplete()
            }
        })
    }

    // Totals change only when base is present. totalPages keeps its old value when page info is
    // missing, which can let load-more keep going or stop early.
    private fun bindIndex(bean: IndexBean) {
        if (bean.data.base != null) {
            totalText.text = bean.data.base!!.total
            amountText.text = bean.data.base!!.amount
        }
        if (bean.page != null) {
            totalPages = bean.page!!.count
        }
        saleAdapter.addItems(bean.data.list, refreshing)
    }
}
