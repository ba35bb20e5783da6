/*
 * Shows a paged list of orders for one account, given by the intent's mid, under a header with
 * that account's totals, a search box, a quick time-range picker and a side-drawer filter. The
 * same activity runs in two modes. Browse mode opens the filter drawer and an export menu. Export
 * mode (isExport) offers select-all and two export buttons, each asking for a captcha before
 * handing order ids or the current search to ExportTask. Every reload sets page, isRefresh and the
 * loading view, then calls loadOrders, whose answer goes to showOrders and the adapter, which
 * replaces or appends by isRefresh.
 */
package deng.com.operation.ui.report

import android.content.Intent
import android.os.Build
import android.support.annotation.RequiresApi
import android.support.v4.widget.DrawerLayout
import android.support.v7.widget.LinearLayoutManager
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.TextView

import com.jcodecraeer.xrecyclerview.XRecyclerView
import com.jcodecraeer.xrecyclerview.progressindicator.AVLoadingIndicatorView

import deng.com.operation.R
import deng.com.operation.api.ApiClient
import deng.com.operation.api.ResultCallback
import deng.com.operation.base.BaseActivity
import deng.com.operation.bean.OrderBean
import deng.com.operation.bean.ScreenBean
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
import deng.com.operation.util.crypto.inflateLayout
import deng.com.operation.util.crypto.showRefreshTimeVisible

/**
 * Implements ScreenListener so the drawer fragment can hand back its chosen filters through
 * onFilterChanged, and OnClickListener so one onClick serves the title bar, header, export buttons
 * and popup rows.
 */
class OrderListActivity : BaseActivity(), View.OnClickListener, ScreenFilterFragment.ScreenListener {

    // --- 筛选 ---
    private var screenFilter: ScreenFilterFragment? = null
    /**
     * Filter map sent with every page request. Quick time picks write "ts" and "tf" into it, while
     * onFilterChanged replaces it with the fragment's map.
     */
    private var filterParams: HashMap<String, String> = hashMapOf()
    /**
     * These three are bound by bindHeader from the list header, not from the activity layout, so
     * they can only be used after setupRecyclerView has run.
     */
    private lateinit var tvScopeTime: TextView
    private lateinit var tvScopeDes: TextView
    private lateinit var llDateSelect: LinearLayout

    // --- 导出 ---
    private var isExport = false
    /**
     * State of the select-all toggle. Toggling marks only the items the adapter holds at that
     * moment; items loaded later keep their own isSelect.
     */
    private var allSelected = false
    /**
     * Both dialogs are created on first use and kept. The search dialog's listener is set once and
     * reads page, keyword and filterParams when confirmed, so it always sends the current values.
     */
    private var selectDialog: CaptchaDialog? = null
    private var searchDialog: CaptchaDialog? = null
    /**
     * Created by whichever dialog is confirmed first, then shared by both export paths.
     */
    private var exportTask: ExportTask? = null
    /**
     * Created on the first showExportMenu, then dismissed and cleared in onDestroy.
     */
    private var popupWindow: PopupWindow? = null

    // --- 列表 ---
    private lateinit var orderAdapter: OrderAdapter
    private val orderItems: ArrayList<OrderBean.OrderItem> = arrayListOf()
    /**
     * Built once, from the first non-empty screen data. Until then a tap on the date row does
     * nothing.
     */
    private var choosePicker: ChoosePicker? = null
    /**
     * Read by showOrders through the adapter: true replaces the shown items, false appends the new
     * page to them.
     */
    var isRefresh = false

    // --- 页面信息 ---
    private var mid = ""
    private var apiPath = ""
    private var pageType: String? = ""
    /**
     * Last requested page. It is reset to 1 by every reload, raised by load-more, and lowered
     * again when that request fails.
     */
    var page = 1
    /**
     * Taken from the latest response's page.count. It starts at 1, so load-more stops after the
     * first page until a response says there are more.
     */
    var totalPages = 1
    private var keyword = ""

    // --- 顶部栏 ---
    private lateinit var tvUserTotal: TextView
    private lateinit var tvUserAmount: TextView
    private lateinit var tvUserType: TextView
    private lateinit var tvAccount: TextView
    private lateinit var tvUserNum: TextView
    private lateinit var tvNickname: TextView
    private lateinit var ivSelect: ImageView

    override fun getLayoutId(): Int = R.layout.activity_report_order_list

    override fun initView() {
        findViewById<EditText>(R.id.searchEdit).setHint("请输入订单编号")

        setupSearchEdit()

        // Must run before setupRecyclerView, because the adapter and filter fragment take pageType
        // and isExport, and the first loadOrders needs apiPath and mid.
        initIntentData()
        setupRecyclerView()
    }

    private fun setupSearchEdit() {
        // Only the keyboard's search action reloads. Other actions return false so the default
        // handling applies.
        findViewById<EditText>(R.id.searchEdit).setOnEditorActionListener(TextView.OnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                reloadFirstPage()
                return@OnEditorActionListener true
            }
            false
        })
    }

    private fun initIntentData() {
        mid = intent.getStringExtra(ParamKeys.mid)
        pageType = intent.getStringExtra(ParamKeys.type) ?: PageNames.clerkInfoPage
        isExport = intent.getBooleanExtra(ParamKeys.isExport, false)

        // A missing type is taken as the distributor page's. Any value other than the report page
        // falls back to the distributor title and "clerk/orderlist".
        if (pageType != null && pageType == PageNames.reportOrderPage) {
            findViewById<TextView>(R.id.titleText).setText("会员详情")
            apiPath = "report/orderlist"
        } else {
            findViewById<TextView>(R.id.titleText).setText("分销商详情")
            apiPath = "clerk/orderlist"
        }

        // Browse mode shows the filter text and more icon. Export mode swaps in the close icon,
        // the select-all button, the filter shortcut and the export menu.
        if (!isExport) {
            findViewById<TextView>(R.id.rightText).setText("筛选")
            findViewById<TextView>(R.id.rightText).setVisibility(View.VISIBLE)
            findViewById<ImageView>(R.id.rightImg).setVisibility(View.VISIBLE)
            findViewById<ImageView>(R.id.rightImg).setImageResource(R.drawable.nav_more)
        } else {
            findViewById<TextView>(R.id.titleText).setText("导出数据")
            findViewById<TextView>(R.id.rightText).setVisibility(View.VISIBLE)
            findViewById<ImageView>(R.id.backImg).setImageResource(R.drawable.nav_close)
            findViewById<TextView>(R.id.rightText).setBackgroundResource(R.drawable.bg_white_stroke)
            findViewById<TextView>(R.id.rightText).setText("全选")
            findViewById<TextView>(R.id.searchFilter).setVisibility(View.VISIBLE)
            findViewById<LinearLayout>(R.id.ll_export_menu).setVisibility(View.VISIBLE)
        }
    }

    private fun loadScreenData() {
        // pageType is defaulted in initIntentData, so it is set here.
        ApiClient.instance.fetchScreen(pageType!!, object : ResultCallback<ScreenBean> {
            override fun onSuccess(t: ScreenBean) {
                if (t.code == 0) {
                    applyScreenData(t.data)
                } else {
                    showToast(t.message)
                }
            }

            override fun onFailure(e: Throwable) {
                showToast("网络不给力!")
            }
        })
    }

    private fun setupScreenFilter() {
        // The fragment fills contentFrame inside the drawer. Locking it closed blocks the swipe
        // open, so the drawer only opens through openDrawer calls in onClick.
        screenFilter = ScreenFilterFragment.newInstance(pageType!!)
        supportFragmentManager.beginTransaction()
                .add(R.id.contentFrame, screenFilter!!)
                .commit()

        findViewById<DrawerLayout>(R.id.orderListDrawer).setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        screenFilter!!.setScreenListener(this)
    }

    private fun applyScreenData(list: ArrayList<ScreenBean.ScreenData>) {
        // screenFilter is non-null here because setupRecyclerView calls setupScreenFilter before
        // loadScreenData.
        screenFilter!!.setScreenData(list)
        bindTimeFilter(list)
    }

    private fun bindTimeFilter(list: ArrayList<ScreenBean.ScreenData>) {
        if (list.size == 0) {
            return
        }

        val fastList: ArrayList<ScreenBean.ChooseItem> = arrayListOf()
        // Only entries keyed "time" with a non-empty choose list are used. Several such entries
        // are merged, and the label shows the last one's name.
        for (item in list) {
            when (item.key) {
                "time" -> if (item.choose.size > 0) {
                    tvScopeDes.setText(item.name)
                    fastList.addAll(item.choose)
                }
            }
        }

        // The picker is built once. Screen data arriving later does not change its choices.
        if (choosePicker == null) {
            choosePicker = ChoosePicker(this, fastList)
            choosePicker!!.setSelectListeners(object : DateSelectDialog.OnSelectListener {
                // 监听快速选择
                override fun onSelect(bean: ScreenBean.ChooseItem) {
                    // A quick pick sets both ends of the range at once and reloads from page 1.
                    tvScopeTime.setText(bean.name)
                    val times = bean.key1
                    filterParams["ts"] = times!!.ts
                    filterParams["tf"] = times!!.tf

                    findViewById<AVLoadingIndicatorView>(R.id.loading).setVisibility(View.VISIBLE)
                    isRefresh = true
                    page = 1
                    loadOrders()
                }
            }, object : DatePickerDialog.OnDateSetListener {
                // 监听自定义开始和结束日期
                override fun onDateSelected(year: Int, month: Int, day: Int, isStart: Boolean) {
                    // Picking the start stores it and shows it alone. Only the end pick reloads,
                    // and the label then reads "start~end".
                    val date = TextUtil.formatDate(year, month, day)
                    if (isStart) {
                        filterParams["ts"] = date
                        tvScopeTime.setText(date)
                    } else {
                        filterParams["tf"] = date
                        tvScopeTime.setText(tvScopeTime.getText().toString() + "~" + date)

                        isRefresh = true
                        findViewById<AVLoadingIndicatorView>(R.id.loading).setVisibility(View.VISIBLE)
                        page = 1
                        loadOrders()
                    }
                }
            })
        }
    }

    // 由ScreenFilterFragment回调，返回筛选参数
    override fun onFilterChanged(selectMap: HashMap<String, String>) {
        val startDate = selectMap.get("ts")
        val endDate = selectMap.get("tf")
        // The range label is shown only when both ends are present; otherwise it is cleared.
        if (startDate != null && endDate != null) {
            tvScopeTime.setText(startDate + "~" + endDate)
        } else {
            tvScopeTime.setText("")
        }

        // The fragment's map is kept by reference, so later quick picks write into that same map
        // object.
        filterParams = selectMap
        page = 1
        findViewById<AVLoadingIndicatorView>(R.id.loading).setVisibility(View.VISIBLE)
        isRefresh = true

        // The drawer is closed before the request starts, and the list shows the loading view.
        findViewById<DrawerLayout>(R.id.orderListDrawer).closeDrawer(findViewById<RelativeLayout>(R.id.orderListFilter))
        loadOrders()
    }

    private fun loadOrders() {
        // The search text is read for the first page (search and refresh); later pages keep it. It
        // is also stored for the search export.
        if (page == 1) keyword = findViewById<EditText>(R.id.searchEdit).getText().toString().trim()
        // Each answer keeps the flag of its own request, so a load-more asked for meanwhile does
        // not turn a refreshed first page into an appended one.
        val refresh = isRefresh
        // Sends apiPath, mid, page, keyword and filterParams. Browse and export mode use the same
        // request.
        ApiClient.instance.searchOrders(apiPath, mid, page, keyword, filterParams, object : ResultCallback<OrderBean> {
            override fun onSuccess(t: OrderBean) {
                findViewById<AVLoadingIndicatorView>(R.id.loading).setVisibility(View.GONE)
                if (t.code == 0) {
                    // Restores this request's own flag before showOrders reads it.
                    isRefresh = refresh
                    showOrders(t)
                } else {
                    showToast(t.message)
                    if (page > 1) page--
                }

                // Both completes are called, so the refresh or load-more gesture that started this
                // request is ended either way.
                findViewById<XRecyclerView>(R.id.orderListRv).refreshComplete()
                findViewById<XRecyclerView>(R.id.orderListRv).loadMoreComplete()
            }

            override fun onFailure(e: Throwable) {
                findViewById<AVLoadingIndicatorView>(R.id.loading).setVisibility(View.GONE)
                showToast("网络不给力!")
                // A failed page is asked for again by the next load-more.
                if (page > 1) page--

                findViewById<XRecyclerView>(R.id.orderListRv).refreshComplete()
                findViewById<XRecyclerView>(R.id.orderListRv).loadMoreComplete()
            }
        })
    }

    private fun showOrders(bean: OrderBean) {
        // totalPages changes only when the response carries page data.
        if (bean.page != null) {
            totalPages = bean.page!!.count
        }

        // When base is null, neither the header nor the list is updated.
        val base = bean.data.base
        if (base != null) {
            // The select icon in the header is hidden on every successful load.
            ivSelect.setVisibility(View.GONE)
            // The report page reads its rows from data.list; every other type reads them from
            // data.data.
            if (pageType == PageNames.reportOrderPage) {
                tvUserNum.setText("会员编号：" + base.mid)
                tvAccount.setText("会员账号：" + base.username)
                tvNickname.setText("会员名称：" + base.nickname)
                tvUserType.setText("会员组：" + base.type)
                tvUserAmount.setText("订单数：" + base.total)
                tvUserTotal.setText("￥" + base.money)

                orderAdapter.addItems(bean.data.list, isRefresh)
            } else {
                tvUserNum.setText("分销商编号：" + base.mid)
                tvAccount.setText("分销商账号：" + base.username)
                tvNickname.setText("分销商名称：" + base.nickname)
                tvUserType.setText("会员组：" + base.type)
                tvUserAmount.setText("订单数：" + base.total)
                tvUserTotal.setText("￥" + base.money)

                orderAdapter.addItems(bean.data.data, isRefresh)
            }
        }
    }

    private fun setupRecyclerView() {
        findViewById<XRecyclerView>(R.id.orderListRv).showRefreshTimeVisible()

        findViewById<XRecyclerView>(R.id.orderListRv).setLayoutManager(LinearLayoutManager(this))
        // The adapter receives orderItems, pageType and isExport.
        orderAdapter = OrderAdapter(this, orderItems, pageType!!, isExport)

        // 头部
        val headView = findViewById<LinearLayout>(R.id.ll_report_order).inflateLayout(R.layout.include_order_list_header)
        findViewById<XRecyclerView>(R.id.orderListRv).addHeaderView(headView)
        // Must come before loadScreenData and loadOrders, whose callbacks write to the header's
        // views.
        bindHeader(headView)

        findViewById<XRecyclerView>(R.id.orderListRv).setAdapter(orderAdapter)
        findViewById<AVLoadingIndicatorView>(R.id.loading).setVisibility(View.VISIBLE)

        setupScreenFilter()

        // Both requests start together, and either may answer first.
        loadScreenData()
        loadOrders()
    }

    private fun bindHeader(view: View) {
        ivSelect = view.findViewById(R.id.iv_select)
        tvUserTotal = view.findViewById(R.id.tv_user_total)
        tvUserAmount = view.findViewById(R.id.tv_user_amount)
        tvUserType = view.findViewById(R.id.tv_user_type)
        tvAccount = view.findViewById(R.id.tv_account)
        tvUserNum = view.findViewById(R.id.tv_user_num)
        tvNickname = view.findViewById(R.id.tv_nickname)
        tvScopeDes = view.findViewById(R.id.tv_scope_des)
        tvScopeTime = view.findViewById(R.id.tv_scope_time)
        llDateSelect = view.findViewById(R.id.ll_date_select)
    }

    override fun onBackPressed() {
        // Back first closes the brand panel inside the drawer, then the drawer itself, and only
        // then leaves the activity.
        if (findViewById<DrawerLayout>(R.id.orderListDrawer).isDrawerOpen(findViewById<RelativeLayout>(R.id.orderListFilter))) {
            if (screenFilter != null && screenFilter!!.isBrandPanelOpen()) {
                screenFilter!!.closeBrandPanel()
            } else {
                findViewById<DrawerLayout>(R.id.orderListDrawer).closeDrawer(findViewById<RelativeLayout>(R.id.orderListFilter))
            }
        } else {
            super.onBackPressed()
        }
    }

    override fun initData() {
        findViewById<ImageView>(R.id.backImg).setOnClickListener(this)
        findViewById<ImageView>(R.id.rightImg).setOnClickListener(this)
        findViewById<TextView>(R.id.rightText).setOnClickListener(this)
        // llDateSelect comes from the header, so this needs setupRecyclerView to have already run.
        llDateSelect.setOnClickListener(this)

        findViewById<TextView>(R.id.searchFilter).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.exportSelect).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.exportSearch).setOnClickListener(this)

        findViewById<XRecyclerView>(R.id.orderListRv).setLoadingListener(object : XRecyclerView.LoadingListener {
            override fun onRefresh() {
                // Pull-to-refresh reloads page 1 without showing the loading view.
                isRefresh = true
                page = 1
                loadOrders()
            }

            override fun onLoadMore() {
                // Marks the next answer as appended.
                isRefresh = false
                // Reaching totalPages stops paging. With totalPages = 3, pulls at pages 1 and 2 load
                // pages 2 and 3, and the next pull only sets no-more.
                if (page >= totalPages) {
                    findViewById<XRecyclerView>(R.id.orderListRv).setNoMore(true)
                } else {
                    page++
                    loadOrders()
                }
            }
        })
    }

    @RequiresApi(Build.VERSION_CODES.KITKAT)
    override fun onClick(v: View?) {
        when (v!!.getId()) {
            R.id.backImg -> onBackPressed()
            // rightText toggles selection in export mode and opens the filter drawer in browse
            // mode.
            R.id.rightText -> if (isExport) {
                toggleSelectAll()
            } else {
                findViewById<DrawerLayout>(R.id.orderListDrawer).openDrawer(findViewById<RelativeLayout>(R.id.orderListFilter))
            }
            R.id.searchFilter -> findViewById<DrawerLayout>(R.id.orderListDrawer).openDrawer(findViewById<RelativeLayout>(R.id.orderListFilter))
            // 日期快速筛选
            R.id.ll_date_select -> if (choosePicker != null) {
                choosePicker!!.showPicker()
            }
            // 导出菜单
            R.id.exportSelect -> showExportDialog()
            R.id.exportSearch -> showSearchDialog()

            R.id.rightImg -> showExportMenu()
            // Opens a new instance of this activity in export mode, with the same mid and type.
            R.id.ll_export -> {
                popupWindow!!.dismiss()

                val exportIntent = Intent(this, OrderListActivity::class.java)
                exportIntent.putExtra(ParamKeys.mid, mid)
                exportIntent.putExtra(ParamKeys.type, pageType!!)
                exportIntent.putExtra(ParamKeys.isExport, true)
                startActivity(exportIntent)
            }
            // The popup exists here, because these rows only receive clicks after showExportMenu
            // created it.
            R.id.ll_history -> {
                popupWindow!!.dismiss()
                Navigator.startHistoryExport(this, pageType!!)
            }
        }
    }

    private fun showSearchDialog() {
        if (searchDialog == null) {
            searchDialog = CaptchaDialog()
            searchDialog!!.setOnConfirmListener(object : CaptchaDialog.OnConfirmListener {
                override fun onConfirm(captcha: String) {
                    if (exportTask == null) {
                        exportTask = ExportTask(this@OrderListActivity, mid, apiPath, pageType!!)
                    }
                    // Search export sends the current page and the keyword saved by the last
                    // page-1 load, plus every filter. putAll runs last, so a filter key "page" or
                    // "keyword" would override those two values.
                    val params: HashMap<String, String> = hashMapOf()
                    params["page"] = page.toString()
                    params["keyword"] = keyword
                    params.putAll(filterParams)

                    exportTask!!.exportWithParams(params, captcha)
                }
            })
        }
        searchDialog!!.show(supportFragmentManager, "search")
    }

    private fun showExportDialog() {
        // Collects the oid of each selected item the adapter holds and passes them with "," to
        // TextUtil.join.
        val selectOid: MutableList<String> = arrayListOf()
        val selectList = orderAdapter.getItems().filter { it.isSelect }
        for (item in selectList) {
            selectOid.add(item.oid)
        }

        val orderIds = TextUtil.join(selectOid, ",")
        // An empty join result means nothing was selected, so the dialog is not shown.
        if (orderIds == "") {
            showToast("请选择导出项")
            return
        }

        if (selectDialog == null) {
            selectDialog = CaptchaDialog()
        }
        // 每次都重新设置监听，保证导出的是当前选中的订单
        selectDialog!!.setOnConfirmListener(object : CaptchaDialog.OnConfirmListener {
            override fun onConfirm(captcha: String) {
                if (exportTask == null) {
                    exportTask = ExportTask(this@OrderListActivity, mid, apiPath, pageType!!)
                }

                exportTask!!.exportWithCaptcha(captcha, orderIds)
            }
        })
        selectDialog!!.show(supportFragmentManager, "select")
    }

    /**
     * Used by the search key. It shows the loading view and starts again from page 1 with the
     * current text.
     */
    private fun reloadFirstPage() {
        findViewById<AVLoadingIndicatorView>(R.id.loading).setVisibility(View.VISIBLE)
        isRefresh = true
        page = 1
        loadOrders()
    }

    private fun toggleSelectAll() {
        // Flips the state, relabels the button to offer the opposite action, then marks every held
        // item and redraws the list.
        allSelected = !allSelected
        if (allSelected) {
            findViewById<TextView>(R.id.rightText).setText("全不选")
        } else {
            findViewById<TextView>(R.id.rightText).setText("全选")
        }

        val list = orderAdapter.getItems()
        for (item in list) {
            item.isSelect = allSelected
        }
        orderAdapter.notifyDataSetChanged()
    }

    override fun onDestroy() {
        super.onDestroy()
        if (popupWindow != null) {
            popupWindow!!.dismiss()
            popupWindow = null
        }
    }

    @RequiresApi(Build.VERSION_CODES.KITKAT)
    private fun showExportMenu() {
        if (popupWindow == null) {
            // The popup's rows reuse this activity's onClick and are handled there under ll_export
            // and ll_history.
            popupWindow = PopupHelper.createPopup(this)
            popupWindow!!.contentView.findViewById<LinearLayout>(R.id.ll_export).setOnClickListener(this)
            popupWindow!!.contentView.findViewById<LinearLayout>(R.id.ll_history).setOnClickListener(this)
        }
        // Dims the window, then drops the menu below the title bar, aligned right.
        PopupHelper.dimWindow(this)
        popupWindow!!.showAsDropDown(findViewById<RelativeLayout>(R.id.titleLinear), 0, 0, Gravity.RIGHT)
    }
}
