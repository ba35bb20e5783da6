/*
 * Shows a paged merchant list in one of two modes picked by an intent extra: a browse mode with a
 * filter drawer and a popup menu, and an export mode with select-all and captcha-gated export.
 * initView builds the search box, title bar, list and drawer, then fetches filter options; their
 * response feeds both the drawer fragment and the time picker. Every fetch goes through
 * loadMerchants, which reads the shared page, refreshing, keyword and selectMap state. Search,
 * filter and time changes reset to page 1 through restartLoading, while load-more steps page
 * forward. Both export dialogs share one lazily built ExportTask.
 */
package deng.com.operation.ui.me.dealer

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
import deng.com.operation.bean.MerchantBean
import deng.com.operation.bean.MerchantBean.MerChantData
import deng.com.operation.bean.ScreenBean
import deng.com.operation.bean.ScreenBean.ChooseItem
import deng.com.operation.bean.ScreenBean.ScreenData
import deng.com.operation.constant.PageNames
import deng.com.operation.constant.ParamKeys
import deng.com.operation.ui.date.CaptchaDialog
import deng.com.operation.ui.date.ChoosePicker
import deng.com.operation.ui.date.DatePickerDialog
import deng.com.operation.ui.date.DateSelectDialog
import deng.com.operation.ui.date.ExportTask
import deng.com.operation.ui.date.Navigator
import deng.com.operation.ui.date.PopupHelper
import deng.com.operation.ui.sale.ScreenFilterFragment
import deng.com.operation.util.crypto.TextUtil
import deng.com.operation.util.crypto.showRefreshTimeVisible
import kotlinx.android.synthetic.main.activity_dealer_index.*

/**
 * 经销商加盟商界面
 */
class DealerIndexActivity : BaseActivity(), View.OnClickListener, ScreenFilterFragment.ScreenListener {

    // 当前是否正在刷新数据
    var refreshing: Boolean = false
    // 当前页码
    var page = 1
    // 最大页码
    var pageCount = 1
    // 搜索关键字
    private var keyword = ""
    // 筛选接口路径
    private var apiUrl = PageNames.merchantPage
    // 数据接口路径
    private var merchantListPath = "merchant/list"
    // 选中的条件
    private var selectMap = HashMap<String, String>()
    // 数据集
    private var merchants = ArrayList<MerChantData>()
    // 当前是否为导出页
    private var exportMode = false
    // 当前是否属于全选
    private var allSelected = false
    // 导出弹出框
    private var popupWindow: PopupWindow? = null
    // 筛选抽屉
    private var filterFragment: ScreenFilterFragment? = null
    // 选中导出验证码框
    private var selectDialog: CaptchaDialog? = null
    // 条件导出验证码框
    private var searchDialog: CaptchaDialog? = null
    // 导出任务
    private var exporter: ExportTask? = null
    // 时间选择器
    private var timeSelector: ChoosePicker? = null
    // 商户列表数据适配器
    private lateinit var merchantAdapter: MerchantAdapter

    override fun getLayoutId(): Int {
        return R.layout.activity_dealer_index
    }

    override fun initView() {
        initSearchBox()
        // initTitleBar must run before initRecyclerView, because it reads exportMode from the
        // intent and the adapter is built with that flag; run the other way round, the adapter
        // would always get false.
        initTitleBar()
        initRecyclerView()
        initFilterDrawer()
        loadScreenOptions()
    }

    /**
     * 初始化搜索框
     */
    private fun initSearchBox() {
        searchEdit.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(view: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                // Only the keyboard's search action reloads, and returning true consumes it; any
                // other action returns false so its default handling still happens.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    restartLoading()
                    return true
                }

                return false
            }
        })
    }

    /**
     * 重置加载条件
     */
    private fun restartLoading() {
        // refreshing is set true here and passed to addItems as its second argument, the same
        // value pull-to-refresh sets, so a search or filter result is handed over as a fresh first
        // page.
        loading.visibility = View.VISIBLE
        refreshing = true
        page = 1
        loadMerchants()
    }

    /**
     * 初始化标题栏
     */
    private fun initTitleBar() {
        // Defaults to false, so browse mode is shown unless the activity was started from the
        // ll_export menu row, which sets the extra to true.
        exportMode = intent.getBooleanExtra(ParamKeys.isExport, false)

        if (!exportMode) {
            titleText.text = "经销商加盟商"
            tv_scope_des!!.text = "最后登录时间"
            rightText.text = "筛选"
            rightText.visibility = View.VISIBLE
            rightImg.visibility = View.VISIBLE
            rightImg.setImageResource(R.drawable.nav_more)
        } else {
            titleText.text = "导出数据"
            rightText.visibility = View.VISIBLE
            backImg.setImageResource(R.drawable.nav_close)
            rightText.setBackgroundResource(R.drawable.bg_white_stroke)
            rightText.text = "全选"
            searchFilter.visibility = View.VISIBLE
            ll_export_menu.visibility = View.VISIBLE
        }
    }

    /**
     * 加载筛选项
     */
    private fun loadScreenOptions() {
        // A reply with code 0 is the only success case; any other code shows the server's message
        // and leaves the drawer and time picker without options.
        ApiClient.instance.fetchScreen(apiUrl, object : ResultCallback<ScreenBean> {
            override fun onFailure(e: Throwable) {
                showToast("网络不给力!")
            }

            override fun onSuccess(t: ScreenBean) {
                if (t.code == 0) {
                    applyScreenFilter(t.data)
                } else {
                    showToast(t.message)
                }
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Dismissing here keeps a still-showing popup from outliving the activity's window.
        if (popupWindow != null) {
            popupWindow?.dismiss()
            popupWindow = null
        }
    }

    /**
     * 初始化抽屉
     */
    private fun initFilterDrawer() {
        filterFragment = ScreenFilterFragment.newInstance(apiUrl)
        supportFragmentManager.beginTransaction().replace(R.id.dealerFilter, filterFragment!!).commit()
        // The drawer cannot be swiped open; it opens only from rightText in browse mode or
        // searchFilter in export mode.
        dealerDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        // Results chosen in the fragment come back through onFilterChanged.
        filterFragment?.setScreenListener(this)
    }

    /**
     * 更新筛选条目
     */
    private fun applyScreenFilter(data: ArrayList<ScreenData>) {
        filterFragment?.setScreenData(data)
        updateTimeFilter(data)
    }

    /**
     * 初始化筛选时间条目
     */
    private fun updateTimeFilter(data: ArrayList<ScreenData>) {
        // With no options, timeSelector stays null, so tapping the date row does nothing.
        if (data.size == 0) {
            return
        }

        val times = ArrayList<ChooseItem>()
        for (item in data) {
            // Every "time" item with choices contributes: with two such items, the label shows the
            // last one's name and the picker gets both choice lists joined.
            when (item.key) {
                "time" -> if (item.choose.size > 0) {
                    tv_scope_des!!.text = item.name
                    times.addAll(item.choose)
                }
                else -> {
                }
            }

        }

        // The picker is built only once, so data from a later call does not change its choices.
        if (timeSelector == null) {
            timeSelector = ChoosePicker(this, times)
            val selectListener = object : DateSelectDialog.OnSelectListener {
                override fun onSelect(chooseItem: ChooseItem) {
                    tv_scope_time!!.text = "(" + chooseItem.name + ")"
                    // A preset choice sets both bounds at once and reloads immediately.
                    selectMap.put("ts", chooseItem.key1!!.ts)
                    selectMap.put("tf", chooseItem.key1!!.tf)
                    restartLoading()
                }
            }
            val dateListener = object : DatePickerDialog.OnDateSetListener {
                override fun onDateSelected(year: Int, month: Int, day: Int, start: Boolean) {
                    val date = TextUtil.formatDate(year, month, day)
                    // A custom range needs two picks: the start is stored and shown alone, and
                    // only picking the end writes "start~end" to the label and reloads, so the
                    // list fetches once per range.
                    if (start) {
                        // 筛选起始时间
                        selectMap.put("ts", date)
                        tv_scope_time!!.text = date
                    } else {
                        // 筛选结束时间
                        selectMap.put("tf", date)
                        val timeText = tv_scope_time!!.text.toString() + "~" + date
                        tv_scope_time!!.text = timeText
                        restartLoading()
                    }
                }
            }
            timeSelector?.setSelectListeners(selectListener, dateListener)
        }
    }

    override fun onFilterChanged(selectMap: HashMap<String, String>) {
        val startTime = selectMap["ts"]
        val endTime = selectMap["tf"]
        // The label shows "ts~tf" only when both bounds are present; a map with one or neither
        // clears it.
        if (startTime != null && endTime != null) {
            val timeText = "$startTime~$endTime"
            tv_scope_time!!.text = timeText
        } else {
            tv_scope_time!!.text = ""
        }

        dealerDrawer.closeDrawer(dealerFilter)
        // This keeps the very map the fragment passed, so later picker writes of ts and tf go into
        // that same object.
        this.selectMap = selectMap
        restartLoading()
    }

    /**
     * 初始化数据集
     */
    private fun initRecyclerView() {
        dealerRv.showRefreshTimeVisible()
        dealerRv!!.layoutManager = LinearLayoutManager(this)
        // The adapter is given the merchants list and the mode flag; the first load runs here with
        // page 1 and refreshing still false.
        merchantAdapter = MerchantAdapter(this, merchants, exportMode)
        dealerRv!!.adapter = merchantAdapter
        loading!!.visibility = View.VISIBLE
        loadMerchants()
    }

    /**
     * 加载数据集
     */
    private fun loadMerchants() {
        // The keyword is read for the first page, on search and refresh. Later pages keep it, so
        // text typed without pressing search does not change the next page fetched.
        if (page == 1) keyword = searchEdit!!.text.toString().trim()
        // keyword and selectMap travel with every page, so later pages keep the conditions of the
        // first.
        ApiClient.instance.searchMerchants(page, keyword, selectMap, object : ResultCallback<MerchantBean> {
            override fun onFailure(e: Throwable) {
                loading!!.visibility = View.GONE
                showToast("网络不给力!")
                // A failed page is asked for again by the next load-more.
                if (page > 1) page--
                dealerRv!!.refreshComplete()
                dealerRv!!.loadMoreComplete()
            }

            override fun onSuccess(t: MerchantBean) {
                loading!!.visibility = View.GONE
                if (t.code == 0) {
                    // pageCount from the reply is what onLoadMore checks before asking for another
                    // page.
                    pageCount = t.page!!.count
                    merchantAdapter.addItems(t.data, refreshing)
                } else {
                    showToast(t.message)
                    // A rejected page is rolled back the same way as a network failure.
                    if (page > 1) page--
                }

                // Both completion calls run whichever gesture started the load, so neither the
                // refresh nor the load-more indicator is left spinning.
                dealerRv!!.refreshComplete()
                dealerRv!!.loadMoreComplete()
            }
        })
    }

    /**
     * 导出选中项
     */
    private fun exportSelected() {
        val midList = ArrayList<String>()
        val checkList = ArrayList<MerChantData>()
        // Only items whose isSelect is set are exported; three checked items with mids a, b and c
        // become "a,b,c".
        for (item in merchantAdapter.items) {
            if (item.isSelect) {
                checkList.add(item)
            }
        }
        for (item in checkList) {
            midList.add(item.mid)
        }
        val ids = TextUtil.join(midList, ",")
        // An empty join result stops here before any dialog is shown.
        if (ids == "") {
            showToast("请选择导出项")
            return
        }
        if (selectDialog == null) {
            selectDialog = CaptchaDialog()
        }
        // 每次都更新监听，使导出使用当前选中的条目
        selectDialog?.setOnConfirmListener(object : CaptchaDialog.OnConfirmListener {
            override fun onConfirm(captcha: String) {
                if (exporter == null) {
                    // Built on first confirm and then shared with the search export.
                    exporter = ExportTask(this@DealerIndexActivity, "", merchantListPath, apiUrl)
                }
                exporter?.exportWithCaptcha(captcha, ids)
            }
        })
        selectDialog?.show(supportFragmentManager, "select")
    }

    /**
     * 显示搜索导出验证码弹框
     */
    private fun showSearchDialog() {
        if (searchDialog == null) {
            searchDialog = CaptchaDialog()
            // The listener is attached once but reads page, keyword and selectMap when confirmed,
            // so it exports the conditions current at that moment.
            searchDialog?.setOnConfirmListener(object : CaptchaDialog.OnConfirmListener {
                override fun onConfirm(captcha: String) {
                    if (exporter == null) {
                        exporter = ExportTask(this@DealerIndexActivity, "", merchantListPath, apiUrl)
                    }
                    val params = HashMap<String, String>()
                    params.put("page", page.toString())
                    params.put("keyword", keyword)
                    // selectMap is added last, so a filter key named "page" or "keyword" would
                    // replace those two entries; with page 2, keyword "abc" and ts and tf set,
                    // four parameters are sent.
                    params.putAll(selectMap)
                    exporter?.exportWithParams(params, captcha)
                }
            })
        }
        searchDialog?.show(supportFragmentManager, "search")
    }

    override fun initData() {
        rightImg!!.setOnClickListener(this)
        backImg!!.setOnClickListener(this)
        rightText!!.setOnClickListener(this)
        ll_date_select!!.setOnClickListener(this)
        searchFilter!!.setOnClickListener(this)
        exportSelect!!.setOnClickListener(this)
        exportSearch!!.setOnClickListener(this)
        dealerRv!!.setLoadingListener(object : XRecyclerView.LoadingListener {
            override fun onLoadMore() {
                // refreshing false hands the result to addItems as a following page; with
                // pageCount 3 and page 3, no request is made and the list shows no more.
                refreshing = false
                if (page >= pageCount) {
                    dealerRv!!.setNoMore(true)
                } else {
                    page++
                    loadMerchants()
                }
            }

            override fun onRefresh() {
                // Unlike restartLoading, pull-to-refresh does not show the loading view, since the
                // list shows its own refresh header.
                page = 1
                refreshing = true
                loadMerchants()
            }
        })
    }

    // showExportPopup calls showAsDropDown with a gravity argument, which Android added in KitKat.
    @RequiresApi(Build.VERSION_CODES.KITKAT)
    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.backImg -> {
                onBackPressed()
            }
            R.id.rightImg -> {
                showExportPopup()
            }
            // In export mode rightText toggles select-all; in browse mode it opens the filter
            // drawer.
            R.id.rightText -> // 全选或进入筛选界面
                if (exportMode) {
                    toggleSelectAll()
                } else {
                    dealerDrawer.openDrawer(dealerFilter)
                }

            R.id.exportSearch -> showSearchDialog()
            R.id.exportSelect -> exportSelected()
            R.id.searchFilter -> dealerDrawer.openDrawer(dealerFilter)
            R.id.ll_date_select -> showTimePicker()
            // ll_export and ll_history are rows of the popup, which showExportPopup wires to this
            // listener; ll_export opens a second instance of this activity in export mode.
            R.id.ll_export -> {
                //进入导出数据界面
                popupWindow?.dismiss()
                val intent = Intent(this, DealerIndexActivity::class.java)
                intent.putExtra(ParamKeys.isExport, true)
                startActivity(intent)
            }
            R.id.ll_history -> {
                popupWindow?.dismiss()
                Navigator.startHistoryExport(this, apiUrl)
            }
            else -> {
            }
        }

    }

    /**
     * 全选/取消选择
     */
    private fun toggleSelectAll() {
        // The label names the next action: after selecting all it offers "全不选", after clearing it
        // offers "全选" again.
        allSelected = !allSelected
        if (allSelected) {
            rightText!!.text = "全不选"
        } else {
            rightText!!.text = "全选"
        }
        // Only items already in the adapter are changed, and notifyDataSetChanged redraws their
        // checkboxes.
        for (item in merchantAdapter.items) {
            item.isSelect = allSelected
        }
        merchantAdapter.notifyDataSetChanged()
    }

    /**
     * 显示时间选择器
     */
    private fun showTimePicker() {
        if (timeSelector != null) {
            timeSelector?.showPicker()
        }
    }

    override fun onBackPressed() {
        // Back closes the innermost layer first: an open brand panel, then the drawer, and only
        // then the activity. backImg calls this too, so it follows the same order.
        if (dealerDrawer.isDrawerOpen(dealerFilter)) {
            if (filterFragment != null && filterFragment!!.isBrandPanelOpen()) {
                filterFragment?.closeBrandPanel()
                return
            }
            dealerDrawer.closeDrawer(dealerFilter)
        } else {
            super.onBackPressed()
        }
    }

    /**
     * 显示导出弹出框
     */
    @RequiresApi(Build.VERSION_CODES.KITKAT)
    private fun showExportPopup() {
        // The popup and its two row listeners are set up once; later taps only show it again.
        if (popupWindow == null) {
            popupWindow = PopupHelper.createPopup(this)
            val exportLayout = popupWindow?.contentView
            if (exportLayout != null) {
                val exportMenu = exportLayout.findViewById<LinearLayout>(R.id.ll_export)
                exportMenu?.setOnClickListener(this)
            }
            val historyLayout = popupWindow?.contentView
            if (historyLayout != null) {
                val historyMenu = historyLayout.findViewById<LinearLayout>(R.id.ll_history)
                historyMenu?.setOnClickListener(this)
            }
        }

        // The window is dimmed before the popup appears under titleLinear, aligned to its end
        // edge.
        PopupHelper.dimWindow(this)
        popupWindow?.showAsDropDown(titleLinear, 0, 0, Gravity.END)
    }
}
