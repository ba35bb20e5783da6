/*
 * Shows a paged list of sale report rows from a search endpoint, lets the user narrow it with a
 * keyword, a filter drawer and a time picker, and exports either the ticked rows or the current
 * search after a captcha. The intent extras url and history drive every request: the screen-filter
 * fetch, each page load and the export task. All loads go through loadData, which reads the shared
 * page, keyword, filterParams and isRefreshing fields. The filter fragment, the picker listeners
 * and the pull-to-refresh listener each reset page to 1 and set isRefreshing before calling
 * loadData, while load-more advances page until totalPage.
 */
package deng.com.operation.ui.sale

import android.support.v4.widget.DrawerLayout
import android.support.v7.widget.LinearLayoutManager
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.jcodecraeer.xrecyclerview.XRecyclerView
import deng.com.operation.R
import deng.com.operation.api.ApiClient
import deng.com.operation.api.ResultCallback
import deng.com.operation.base.BaseActivity
import deng.com.operation.bean.IndexBean
import deng.com.operation.bean.ScreenBean
import deng.com.operation.constant.ParamKeys
import deng.com.operation.ui.date.CaptchaDialog
import deng.com.operation.ui.date.ChoosePicker
import deng.com.operation.ui.date.DatePickerDialog
import deng.com.operation.ui.date.DateSelectDialog
import deng.com.operation.ui.date.ExportTask
import deng.com.operation.ui.date.Navigator
import deng.com.operation.ui.home.SaleReportAdapter
import deng.com.operation.util.crypto.TextUtil
import deng.com.operation.util.crypto.showRefreshTimeVisible
import kotlinx.android.synthetic.main.activity_export_data.*

class ExportDataActivity : BaseActivity(), View.OnClickListener,ScreenFilterFragment.ScreenListener {

    private var allSelected = false
    private var filterFragment: ScreenFilterFragment? = null
    private var choosePicker : ChoosePicker? = null
    private var exportCaptchaDialog: CaptchaDialog? = null
    private var searchCaptchaDialog: CaptchaDialog? = null
    private var exportTask: ExportTask? = null

    override fun getLayoutId(): Int {
        return R.layout.activity_export_data
    }

    override fun initView() {
        setupSearchAction()

        findViewById<LinearLayout>(R.id.ll_export_menu).visibility = View.VISIBLE
        findViewById<TextView>(R.id.searchFilter).visibility = View.VISIBLE
        // url and history must be set before the filter fragment, loadScreenData and loadData run
        // below, because all of them read these fields.
        url = intent.getStringExtra(ParamKeys.url)
        history = intent.getStringExtra(ParamKeys.history)

        findViewById<TextView>(R.id.titleText).text = "导出数据"
        findViewById<TextView>(R.id.rightText).visibility = View.VISIBLE
        findViewById<TextView>(R.id.rightText).setBackgroundResource(R.drawable.bg_white_stroke)
        findViewById<TextView>(R.id.rightText).text = "全选"
        findViewById<ImageView>(R.id.backImg).setImageResource(R.drawable.nav_close)
        findViewById<TextView>(R.id.exportFirstText).text = "导出搜索数据"
        findViewById<TextView>(R.id.exportSecondText).text = "导出已选数据"
        findViewById<ImageView>(R.id.exportSecondIcon).setImageResource(R.drawable.tab_export_sel)

        setupRecyclerView()
        // The screen fetch and the first page load run at the same time, and whichever answers
        // first hides this spinner.
        loading.visibility = View.VISIBLE
        setupScreenFilter()
        loadScreenData()
        loadData()
    }

    private fun setupScreenFilter() {
        filterFragment = ScreenFilterFragment.newInstance(history)
        supportFragmentManager.beginTransaction().replace(R.id.flt_screen,filterFragment!!).commit()
        // Locking the drawer closed stops swipe gestures from opening it; the searchFilter click
        // still opens it in code.
        exportDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        filterFragment!!.setScreenListener(this)
    }

    private fun setupSearchAction() {
        searchEdit.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(view: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    reloadFromFirstPage()
                    return true
                }
                return false
            }
        })
    }

    // Called by the keyboard's search action, so a new keyword always starts again from page 1 and
    // replaces the list.
    private fun reloadFromFirstPage() {
        loading.visibility = View.VISIBLE
        isRefreshing = true
        page = 1
        loadData()
    }

    private fun loadScreenData() {
        ApiClient.instance.fetchScreen(this.history,object : ResultCallback<ScreenBean>{
            override fun onFailure(e: Throwable) {

                loading.visibility = View.GONE
                showToast("网络不给力!")
            }

            override fun onSuccess(t: ScreenBean) {

                loading.visibility = View.GONE
                // A non-zero code leaves the filter fragment and time picker without data, so the
                // date row does nothing when tapped.
                if (t.code == 0) {
                    applyScreenData(t.data)
                } else {
                    showToast(t.message)
                }
            }

        })
    }

    private fun applyScreenData(data: ArrayList<ScreenBean.ScreenData>) {

        filterFragment!!.setScreenData(data)
        setupTimeChooser(data)
    }

    /**
     * 设置时间选择器
     */
    private fun setupTimeChooser(data: ArrayList<ScreenBean.ScreenData>) {
        // With empty data choosePicker stays null, and openTimePicker then ignores taps.
        if (data.size == 0) {
            return
        }
        val timeList = ArrayList<ScreenBean.ChooseItem>()
        for (item in data) {
            // Only entries keyed "time" with at least one choice are used; if several match, the
            // label shows the last one's name and the picker gets all their choices.
            when (item.key) {
                "time" -> if (item.choose.size > 0) {
                    findViewById<TextView>(R.id.tv_scope_des).text = item.name
                    timeList.addAll(item.choose)
                }
            }
        }
        // The picker is built once, so screen data that arrives later does not change its choices.
        if (choosePicker == null) {
            choosePicker = ChoosePicker(this,timeList)
            val selectListener = object : DateSelectDialog.OnSelectListener {
                override fun onSelect(bean: ScreenBean.ChooseItem) {

                    tv_scope_time.setText("(" + bean.name + ")")
                    // A preset range carries both ends in key1, so both filter values are set and
                    // the list reloads at once.
                    filterParams["ts"] = bean.key1!!.ts
                    filterParams["tf"] = bean.key1!!.tf
                    loading.visibility = View.VISIBLE
                    isRefreshing = true
                    page = 1
                    loadData()
                }
            }
            val dateListener = DatePickerDialog.OnDateSetListener { year, month, dayOfMonth, isStartTime ->

                val time = TextUtil.formatDate(year, month, dayOfMonth)
                // A custom range is picked in two steps: the start date only stores ts and shows
                // it, and the list reloads only after the end date is picked, which shows
                // "start~end".
                if (isStartTime) {
                    filterParams["ts"] = time
                    tv_scope_time.setText(time)
                } else {
                    filterParams["tf"] = time
                    tv_scope_time.setText(tv_scope_time.text.toString() + "~" + time)
                    isRefreshing = true
                    loading.visibility = View.VISIBLE
                    page = 1
                    loadData()
                }
            }
            choosePicker!!.setSelectListeners(selectListener, dateListener)
        }
    }

    /**
     * 弹出时间选择器
     */
    private fun openTimePicker() {
        if (choosePicker != null) {
            choosePicker!!.showPicker()
        }
    }

    // Both ends must be present for the range label; if either is missing the label is cleared.
    override fun onFilterChanged(selectMap: HashMap<String, String>) {
        val startTime = selectMap["ts"]
        val endTime = selectMap["tf"]
        if (startTime != null && endTime != null) {
            tv_scope_time.text = "$startTime~$endTime"
        } else {
            tv_scope_time.text = ""
        }
        exportDrawer.closeDrawer(exportFilter)

        // The fragment's map becomes the filter itself, replacing any dates set earlier by the
        // time picker.
        filterParams = selectMap
        loading.visibility = View.VISIBLE
        page = 1
        isRefreshing = true
        loadData()
    }

    // true when the next result should start a new list, false when it should be added to the end
    // of the current one.
    var isRefreshing = false

    private lateinit var saleAdapter: SaleReportAdapter

    var page = 1

    // Set from the server's page count after each successful load and compared with page by
    // load-more.
    var totalPage = 1
        private set

    private val saleItems = ArrayList<IndexBean.SaleItem>()

    private var keyword = ""

    private var url = ""

    private var history = ""

    // Holds the ts/tf range plus any drawer choices, sent with every page load and with the search
    // export.
    private var filterParams = HashMap<String, String>()

    private fun setupRecyclerView() {
        exportDataRv.showRefreshTimeVisible()
        exportDataRv.layoutManager = LinearLayoutManager(this)
        saleAdapter = SaleReportAdapter(this, saleItems, true)
        exportDataRv.adapter = saleAdapter
    }

    override fun initData() {
        backImg.setOnClickListener(this)

        rightText.setOnClickListener(this)
        searchFilter.setOnClickListener(this)

        exportSelect.setOnClickListener(this)
        exportSearch.setOnClickListener(this)
        ll_date_select.setOnClickListener(this)

        exportDataRv.setLoadingListener(object :XRecyclerView.LoadingListener{
            override fun onLoadMore() {
                isRefreshing = false
                // With page 3 and totalPage 3, no request is made and the list is marked as having
                // no more items.
                if (page >= totalPage) {
                    // this is the last page
                    exportDataRv.setNoMore(true)
                } else {
                    page++
                    loadData()
                }
            }

            override fun onRefresh() {

                isRefreshing = true
                page = 1
                loadData()
            }

        })
    }

    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.backImg -> onBackPressed()

            R.id.rightText -> toggleSelectAll()

            R.id.exportSelect -> exportSelected()

            R.id.exportSearch -> exportSearchResults()

            R.id.searchFilter -> exportDrawer.openDrawer(exportFilter)

            R.id.ll_date_select -> openTimePicker()
        }
    }

    // Back closes the brand panel first, then the drawer, and only leaves the screen when the
    // drawer is already closed.
    override fun onBackPressed() {
        if (exportDrawer.isDrawerOpen(exportFilter)) {
            if (filterFragment != null && filterFragment!!.isBrandPanelOpen()) {
                filterFragment!!.closeBrandPanel()
            } else {
                exportDrawer.closeDrawer(exportFilter)
            }
        } else {
            super.onBackPressed()
        }
    }

    private fun toggleSelectAll() {
        // Every loaded row is marked to match the new state, and the button text flips between
        // select-all and select-none.
        allSelected = !allSelected
        if (allSelected) {
            rightText.text = "全不选"
        } else {
            rightText.text = "全选"
        }
        for (item in saleAdapter.items) {
            item.isSelect = allSelected
        }
        saleAdapter.notifyDataSetChanged()
    }

    private fun exportSelected() {

        val ids = ArrayList<String>()
        // Ids come from the adapter's rows that are ticked; rows with mids "a" and "b" give the
        // string "a,b".
        val selectedItems = saleAdapter.items.filterTo(ArrayList<IndexBean.SaleItem>(), {
            it.isSelect
        })
        for (saleItem in selectedItems) {
            ids.add(saleItem.mid)
        }
        val joinIds = TextUtil.join(ids, ",")

        // An empty joined string means nothing is ticked, so no captcha dialog is shown.
        if (joinIds == "") {
            showToast("请选择导出项")
            return
        }
        if (exportCaptchaDialog == null) exportCaptchaDialog = CaptchaDialog()
        // The listener is set again on every call because it captures this call's joinIds; keeping
        // the first listener would export an old selection.
        run {
            exportCaptchaDialog!!.setOnConfirmListener(object :CaptchaDialog.OnConfirmListener{
                override fun onConfirm(captcha: String) {
                    if (exportTask == null) {
                        // Both export paths share one lazily created task.
                        exportTask = ExportTask(this@ExportDataActivity, "", url, history)
                    }
                    exportTask!!.exportWithCaptcha(captcha,joinIds)
                }

            })
        }
        exportCaptchaDialog!!.show(supportFragmentManager,"select")
    }

    private fun exportSearchResults() {
        if (searchCaptchaDialog == null) {
            searchCaptchaDialog = CaptchaDialog()

            // This listener is set only once, which is enough because it reads page, keyword and
            // filterParams when the captcha is confirmed, so it always sends the current search.
            searchCaptchaDialog!!.setOnConfirmListener(object : CaptchaDialog.OnConfirmListener{
                override fun onConfirm(captcha: String) {
                    if (exportTask == null) {
                        exportTask = ExportTask(this@ExportDataActivity, "", url, history)
                    }
                    val allParams = HashMap<String,String>()
                    allParams["page"] = page.toString()
                    allParams["keyword"] = keyword
                    // Filter entries are added last, so a filter key named page or keyword would
                    // replace the values above.
                    allParams.putAll(filterParams)
                    exportTask!!.exportWithParams(allParams,captcha)
                }
            })
        }
        searchCaptchaDialog!!.show(supportFragmentManager,"search")
    }

    private fun loadData() {
        // The trimmed search text is stored when the first page loads, so later pages and
        // exportSearchResults use that keyword, not whatever is typed in searchEdit now.
        if (page == 1) keyword = searchEdit.text.toString().trim()
        ApiClient.instance.searchIndex(this.url, page, keyword, filterParams,object : ResultCallback<IndexBean>{

            override fun onFailure(e: Throwable) {
                loading.visibility = View.GONE
                // A failed page is asked for again by the next load-more.
                if (page > 1) page--
                exportDataRv.refreshComplete()
                exportDataRv.loadMoreComplete()
            }

            override fun onSuccess(t: IndexBean) {
                loading.visibility = View.GONE
                if (t.code == 0) {
                    // Any non-zero code, including the one that opens login, rolls page back below
                    // and stops the refresh and load-more indicators.
                    bindIndexData(t)
                } else if (t.code == 2000003) {
                    Navigator.startLogin(this@ExportDataActivity)
                } else {
                    showToast(t.message)
                }
                if (t.code != 0) {
                    // Going back one page lets the next load-more ask for the same page again; for
                    // example, a failed page 3 leaves page at 2.
                    if (page > 1) page--
                    exportDataRv.refreshComplete()
                    exportDataRv.loadMoreComplete()
                }
            }

        })
    }

    private fun bindIndexData(data: IndexBean) {
        if (data.page != null) {
            // Without page info in the response, totalPage keeps its last value.
            totalPage = data.page!!.count
        }
        // isRefreshing tells the adapter whether this page starts a new list or goes after the
        // rows already shown.
        saleAdapter.addItems(data.data.list, isRefreshing)
        exportDataRv.refreshComplete()
        exportDataRv.loadMoreComplete()
    }

}
