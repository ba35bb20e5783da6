/*
 * Shows a paged, searchable list of clerks, with a locked filter drawer and a quick time-range
 * picker, and in export mode lets the user select rows and export them after entering a captcha.
 * initView sets up the header, the filter fragment and the search box, requests the screen
 * configuration and loads page one, and initData attaches the click and paging handlers. Every
 * list request goes through loadClerks, which reads the shared page, keyword and filterParams
 * fields. refresh, the pickers and the filter callback all reset to page one, while load-more
 * steps the page forward.
 */
package deng.com.operation.ui.me.distributor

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
import deng.com.operation.api.LogUtil
import deng.com.operation.api.ResultCallback
import deng.com.operation.base.BaseActivity
import deng.com.operation.bean.ClerkBean
import deng.com.operation.bean.ScreenBean
import deng.com.operation.constant.ParamKeys
import deng.com.operation.constant.PageNames
import deng.com.operation.ui.date.CaptchaDialog
import deng.com.operation.ui.date.ChoosePicker
import deng.com.operation.ui.date.DateSelectDialog
import deng.com.operation.ui.date.DatePickerDialog
import deng.com.operation.ui.date.ExportTask
import deng.com.operation.ui.date.Navigator
import deng.com.operation.ui.date.PopupHelper
import deng.com.operation.ui.sale.ScreenFilterFragment
import deng.com.operation.util.crypto.TextUtil
import deng.com.operation.util.crypto.showRefreshTimeVisible
import kotlinx.android.synthetic.main.activity_distributor.*

class DistributorActivity : BaseActivity(), View.OnClickListener, ScreenFilterFragment.ScreenListener {

    // One-based page being requested: load-more increments it, a failed load steps it back, and
    // refresh resets it to 1.
    var page: Int = 1
    // Taken from the last successful response; load-more stops here, so with page 3 and pageCount
    // 3 it marks no-more instead of asking for page 4.
    var pageCount: Int = 1
    private var keyword: String = ""
    // Sent with every list request and merged into the search-export params; onFilterChanged
    // replaces the whole map with the fragment's selection.
    private var filterParams: HashMap<String, String> = HashMap()
    private var clerks = arrayListOf<ClerkBean.ClerkData>()
    private lateinit var clerkAdapter: ClerkAdapter
    // Read from the intent in setupHeader; it picks the header layout, is passed to the adapter
    // and decides what rightText does.
    private var exportMode: Boolean = false
    // Handed to adapter.addItems with each page: it is true for refresh and pull-to-refresh and
    // false for load-more.
    var refreshing: Boolean = false
    private var listUrl: String = "clerk/list"
    private var screenPath = PageNames.clerkListPage
    private var filterFragment: ScreenFilterFragment? = null
    private var exportDialog: CaptchaDialog? = null
    private var searchDialog: CaptchaDialog? = null
    private var exportTask: ExportTask? = null
    private var selectAll: Boolean = false
    private var popupWindow: PopupWindow? = null
    private var timePopup: ChoosePicker? = null

    override fun getLayoutId(): Int {
        return R.layout.activity_distributor
    }

    // setupHeader must run before setupRecycler because it sets exportMode, which the adapter
    // receives, and setupFilter must run before loadScreens because applyScreens dereferences
    // filterFragment.
    override fun initView() {
        setupSearch()
        setupHeader()
        setupFilter()
        loadScreens()
        setupRecycler()
    }

    private fun setupFilter() {
        filterFragment = ScreenFilterFragment.newInstance(screenPath)
        supportFragmentManager.beginTransaction().replace(R.id.filterFragment, filterFragment!!).commit()
        // Locked closed so it cannot be swiped open; onClick opens it explicitly through
        // searchFilter or rightText.
        distributorDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        filterFragment!!.setScreenListener(this)
    }

    private fun setupSearch() {
        searchEdit.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(view: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                // Only the keyboard search action reloads; returning false for other actions
                // leaves them to the editor.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    refresh()
                    return true
                }
                return false
            }
        })
    }

    private fun setupHeader() {
        tv_scope_des.text = "最后登录时间"
        exportMode = intent.getBooleanExtra(ParamKeys.isExport, false)
        if (!exportMode) {
            titleText.text = ""
            rightText.text = ""
            rightText.visibility = View.VISIBLE
            rightImg.visibility = View.VISIBLE
            rightImg.setImageResource(R.drawable.nav_more)
        } else {
            backImg.setImageResource(R.drawable.nav_close)
            titleText.text = ""
            rightText.visibility = View.VISIBLE
            rightText.setBackgroundResource(R.drawable.bg_white_stroke)
            rightText.text = ""
            searchFilter.visibility = View.VISIBLE
            ll_export_menu.visibility = View.VISIBLE
        }
    }

    // Requests the current page with keyword and filterParams; code 0 stores pageCount and passes
    // the data to the adapter, any other code shows the message and steps the page back, and both
    // outcomes end the list's refresh and load-more indicators.
    private fun loadClerks() {
        // Later pages keep the keyword of the first.
        if (page == 1) keyword = searchEdit.text.toString().trim()
        ApiClient.instance.fetchClerks(page, keyword, filterParams, object : ResultCallback<ClerkBean> {
            override fun onSuccess(response: ClerkBean) {
                loading.visibility = View.GONE
                if (response.code == 0) {
                    // A successful response is expected to carry page, or the !! throws.
                    pageCount = response.page!!.count
                    clerkAdapter.addItems(response.data, refreshing)
                } else {
                    showToast(response.message)
                    // Steps back so the next load-more asks for the same page again, e.g. a
                    // rejected page 3 leaves page at 2 and the next onLoadMore requests 3.
                    if (page > 1) page--
                }
                distributorRv.refreshComplete()
                distributorRv.loadMoreComplete()
            }

            override fun onFailure(error: Throwable) {
                LogUtil.log("", error.toString())
                showToast("")
                loading.visibility = View.GONE
                // A failed page is asked for again by the next load-more.
                if (page > 1) page--
                distributorRv.refreshComplete()
                distributorRv.loadMoreComplete()
            }
        })
    }

    private fun setupRecycler() {
        distributorRv.showRefreshTimeVisible()
        distributorRv.layoutManager = LinearLayoutManager(this)
        clerkAdapter = ClerkAdapter(this, clerks, exportMode)
        distributorRv.adapter = clerkAdapter
        // The loading view stays visible until the first response, success or failure, hides it.
        loading.visibility = View.VISIBLE
        loadClerks()
    }

    private fun loadScreens() {
        // Requested once from initView; the result feeds both the filter fragment and the time
        // picker.
        ApiClient.instance.fetchScreen(screenPath, object : ResultCallback<ScreenBean> {
            override fun onSuccess(response: ScreenBean) {
                if (response.code == 0) {
                    applyScreens(response.data)
                } else {
                    showToast(response.message)
                }
            }

            override fun onFailure(error: Throwable) {
                LogUtil.log("", error.toString())
                showToast("")
            }
        })
    }

    private fun applyScreens(data: ArrayList<ScreenBean.ScreenData>) {
        filterFragment!!.setScreenData(data)
        buildTimeOptions(data)
    }

    // Builds the quick time-range picker from the "time" screen entry
    private fun buildTimeOptions(data: ArrayList<ScreenBean.ScreenData>) {
        // Returning here leaves timePopup null, so showTimePopup does nothing.
        if (data.size == 0) return
        val timeOptions = arrayListOf<ScreenBean.ChooseItem>()
        data.forEach {
            when (it.key) {
                "time" -> {
                    // A time entry with no choices is skipped; if several have choices, their
                    // options are concatenated and the label comes from the last one.
                    if (it.choose.size > 0) {
                        tv_scope_des.text = it.name
                        timeOptions.addAll(it.choose)
                    }
                }
            }
        }
        // The picker is built only once, so a later screen load does not change its options.
        if (timePopup == null) {
            timePopup = ChoosePicker(this, timeOptions)
            val selectListener = object : DateSelectDialog.OnSelectListener {
                override fun onSelect(bean: ScreenBean.ChooseItem) {
                    // A preset sets the label and both range bounds together, then reloads from
                    // page one.
                    tv_scope_time.text = "(${bean.name})"
                    filterParams.put("", bean.key1!!.ts)
                    filterParams.put("", bean.key1!!.tf)
                    refresh()
                }
            }
            val dateListener = object : DatePickerDialog.OnDateSetListener {
                // Picking the start date only stores it and sets the label; picking the end date
                // appends it, turning label A into A~B, and then reloads.
                override fun onDateSelected(year: Int, month: Int, day: Int, isFrom: Boolean) {
                    val date = TextUtil.formatDate(year, month, day)
                    if (isFrom) {
                        filterParams.put("", date)
                        tv_scope_time.text = date
                    } else {
                        filterParams.put("", date)
                        tv_scope_time.text = "${tv_scope_time.text}~$date"
                        refresh()
                    }
                }
            }
            timePopup!!.setSelectListeners(selectListener, dateListener)
        }
    }

    // Shows the selected range only when both bounds are present, otherwise clears the label, then
    // closes the drawer and reloads with the new selection.
    override fun onFilterChanged(selectMap: HashMap<String, String>) {
        val fromDate = selectMap[""]
        val toDate = selectMap[""]
        if (fromDate != null && toDate != null) {
            tv_scope_time.text = "$fromDate~$toDate"
        } else
            tv_scope_time.text = ""
        distributorDrawer.closeDrawer(distributorFilter)
        // The fragment's map is adopted as is, so entries the time picker wrote earlier are kept
        // only if this map has them, and later picker writes go into it.
        this.filterParams = selectMap
        refresh()
    }

    override fun initData() {
        backImg.setOnClickListener(this)
        rightImg.setOnClickListener(this)
        rightText.setOnClickListener(this)
        searchFilter.setOnClickListener(this)
        exportSearch.setOnClickListener(this)
        exportSelect.setOnClickListener(this)
        ll_date_select.setOnClickListener(this)

        distributorRv.setLoadingListener(object : XRecyclerView.LoadingListener {
            override fun onLoadMore() {
                // Cleared so the adapter receives the next page as an append rather than a
                // refresh.
                refreshing = false
                if (page >= pageCount)
                    distributorRv.setNoMore(true)
                else {
                    page++
                    loadClerks()
                }
            }

            override fun onRefresh() {
                // Unlike refresh, this does not show the loading view.
                page = 1
                refreshing = true
                loadClerks()
            }
        })
    }

    @RequiresApi(Build.VERSION_CODES.KITKAT)
    override fun onClick(v: View?) {
        // The listener assumes a non-null view.
        when (v!!.id) {
            R.id.backImg -> onBackPressed()
            // In export mode rightText toggles select-all; otherwise it opens the filter drawer.
            R.id.rightText -> if (exportMode) toggleSelectAll() else distributorDrawer.openDrawer(distributorFilter)
            R.id.rightImg -> showExportMenu()
            R.id.searchFilter -> distributorDrawer.openDrawer(distributorFilter)
            R.id.exportSearch -> showSearchDialog()
            R.id.exportSelect -> exportClerks()
            R.id.ll_date_select -> showTimePopup()
            R.id.ll_export -> {
                popupWindow!!.dismiss()
                // Opens another instance of this activity with the export flag set, rather than
                // switching the current one.
                val intent = Intent(this, DistributorActivity::class.java)
                intent.putExtra(ParamKeys.isExport, true)
                startActivity(intent)
            }
            R.id.ll_history -> {
                popupWindow!!.dismiss()
                Navigator.startHistoryExport(this, screenPath)
            }
        }
    }

    // Back first closes an open panel inside the filter, then the drawer itself
    override fun onBackPressed() {
        // With the drawer open, back is consumed either by closing the fragment's brand panel or
        // by closing the drawer; only a closed drawer lets the activity handle back.
        if (distributorDrawer.isDrawerOpen(distributorFilter)) {
            if (filterFragment != null && filterFragment!!.isBrandPanelOpen()) {
                filterFragment!!.closeBrandPanel()
                return
            } else
                distributorDrawer.closeDrawer(distributorFilter)
        } else super.onBackPressed()
    }

    // Collects mid from every adapter item with isSelect 1 and joins them with commas, so ids a
    // and b become "a,b"; an empty selection shows a prompt instead of the dialog.
    private fun exportClerks() {
        val idList: MutableList<String> = ArrayList()
        val selectList = clerkAdapter.items.filter { it.isSelect == 1 }
        selectList.forEach {
            idList.add(it.mid)
        }
        val joined = TextUtil.join(idList, ",")
        if (joined != "") {
            if (exportDialog == null) {
                exportDialog = CaptchaDialog()
            }
            // Bound on every call so the confirm action exports the current selection
            exportDialog!!.setOnConfirmListener(object : CaptchaDialog.OnConfirmListener {
                override fun onConfirm(captcha: String) {
                    // Created lazily on first confirm and shared with the search export, so both
                    // use the same list URL and screen path.
                    if (exportTask == null) exportTask = ExportTask(this@DistributorActivity, "", listUrl, screenPath)
                    exportTask!!.exportWithCaptcha(captcha, joined)
                }
            })
            exportDialog!!.show(supportFragmentManager, "select")
        } else {
            showToast("请选择导出项")
        }
    }

    private fun showSearchDialog() {
        // The listener is bound once but reads page, keyword and filterParams when confirm is
        // pressed, so the export uses the values current at that moment.
        if (searchDialog == null) {
            searchDialog = CaptchaDialog()
            searchDialog!!.setOnConfirmListener(object : CaptchaDialog.OnConfirmListener {
                override fun onConfirm(captcha: String) {
                    if (exportTask == null) exportTask = ExportTask(this@DistributorActivity, "", listUrl, screenPath)
                    val params = HashMap<String, String>()
                    // keyword is the one captured by the last page-one load; filterParams is added
                    // last, so any of its keys override page or keyword.
                    params.put("page", page.toString())
                    params.put("keyword", keyword)
                    params.putAll(filterParams)
                    exportTask!!.exportWithParams(params, captcha)
                }
            })
        }
        searchDialog!!.show(supportFragmentManager, "search")
    }

    override fun onDestroy() {
        super.onDestroy()
        // Dismissed here so the popup does not outlive the activity.
        if (popupWindow != null) {
            popupWindow!!.dismiss()
            popupWindow = null
        }
    }

    // Shared by search, the filter callback and the time pickers: it shows the loading view and
    // reloads page one as a replacement.
    private fun refresh() {
        loading.visibility = View.VISIBLE
        refreshing = true
        page = 1
        loadClerks()
    }

    private fun toggleSelectAll() {
        // Only items already loaded are changed; rows from later pages keep whatever isSelect they
        // arrive with.
        selectAll = !selectAll
        if (selectAll) rightText.text = "" else rightText.text = ""
        clerkAdapter.items.forEach {
            it.isSelect = if (selectAll) 1 else 0
        }
        clerkAdapter.notifyDataSetChanged()
    }

    private fun showTimePopup() {
        // Stays a no-op until a screen load with non-empty data has built the picker.
        if (timePopup != null) timePopup!!.showPicker()
    }

    @RequiresApi(Build.VERSION_CODES.KITKAT)
    private fun showExportMenu() {
        // Built once; its two rows send clicks to onClick under ll_export and ll_history.
        if (popupWindow == null) {
            popupWindow = PopupHelper.createPopup(this)
            popupWindow!!.contentView.findViewById<LinearLayout>(R.id.ll_export).setOnClickListener(this)
            popupWindow!!.contentView.findViewById<LinearLayout>(R.id.ll_history).setOnClickListener(this)
        }
        // The window is dimmed on every show, not only when the popup is first built.
        PopupHelper.dimWindow(this)
        popupWindow!!.showAsDropDown(titleLinear, 0, 0, Gravity.RIGHT)
    }
}
