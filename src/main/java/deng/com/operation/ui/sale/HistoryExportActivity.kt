/*
 * Lists past exports of one type page by page, filtered by a search keyword and a time range, and
 * downloads a chosen export to open it. initView reads the export type, sets up the list, loads
 * page 1 and fetches the time-range choices. Search, pull-to-refresh, load-more and range picks
 * all go through loadExportList. They share page, refreshing, keyword and queryParams, and
 * refreshing is handed to addItems with each result. A row's download tap asks the server for a
 * file link and passes it on to Navigator.startOpenExcel.
 */
package deng.com.operation.ui.sale

import android.support.v7.widget.LinearLayoutManager
import android.view.View
import android.view.inputmethod.EditorInfo

import com.jcodecraeer.xrecyclerview.XRecyclerView

import deng.com.operation.R
import deng.com.operation.api.ApiClient
import deng.com.operation.api.ResultCallback
import deng.com.operation.base.BaseActivity
import deng.com.operation.bean.ExportBean
import deng.com.operation.bean.ScreenBean
import deng.com.operation.constant.ParamKeys
import deng.com.operation.constant.PageNames
import deng.com.operation.ui.date.ChoosePicker
import deng.com.operation.ui.date.DatePickerDialog
import deng.com.operation.ui.date.DateSelectDialog
import deng.com.operation.ui.date.Navigator
import deng.com.operation.util.crypto.TextUtil
import deng.com.operation.util.crypto.showRefreshTimeVisible

import kotlinx.android.synthetic.main.activity_history_export.*

import org.json.JSONObject

/**
 * 历史导出
 */
class HistoryExportActivity : BaseActivity(), View.OnClickListener {

    /**
     * Assigned in initRecyclerView, which initView runs before the first loadExportList, whose
     * callback uses it.
     */
    private lateinit var historyAdapter: ExportHistoryAdapter
    private var chooseDialog: ChoosePicker? = null

    /**
     * Set to true by search, refresh and range picks, and to false by load-more, before each
     * request.
     */
    var refreshing = false
    private var page = 1
    private var keyword: String = ""
    /**
     * Replaced by the page count of each response. Starting at 1 means a load-more before any
     * response sets no-more instead of requesting.
     */
    var totalPages = 1
    private val exportItems: ArrayList<ExportBean.ExportItem> = arrayListOf()
    /**
     * Sent with both the list request and the file request.
     */
    private var exportType = ""

    // ts: 开始时间, tf: 结束时间
    private val queryParams: HashMap<String, String> = hashMapOf()

    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.ll_date_select -> showChooseDialog()
        }
    }

    /**
     * chooseDialog stays null until the choices arrive and are non-empty, so taps before then do
     * nothing.
     */
    private fun showChooseDialog() {
        chooseDialog?.run {
            showPicker()
        }
    }

    override fun getLayoutId() = R.layout.activity_history_export

    override fun initView() {
        initSearchEdit()
        // The caller must pass ParamKeys.type; a missing extra throws when assigned to this
        // non-null field.
        exportType = intent.getStringExtra(ParamKeys.type)
        titleText.text = "历史导出"
        backImg.setImageResource(R.drawable.nav_close)
        tv_scope_des.text = "导出时间范围"
        initRecyclerView()
        loading.visibility = View.VISIBLE
        loadExportList()
        loadChooseItems()
    }

    private fun initSearchEdit() {
        // Returns true only for the search action, so other editor actions keep their default
        // handling.
        searchEdit.setOnEditorActionListener { _, actionId, _ ->
            var dealt = false
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                restartLoading()
                dealt = true
            }

            dealt
        }
    }

    /**
     * Going back to page 1 with refreshing set makes addItems get true for the new filter's
     * results.
     */
    private fun restartLoading() {
        loading.visibility = View.VISIBLE
        refreshing = true
        page = 1
        loadExportList()
    }

    private fun loadChooseItems() {
        ApiClient.instance.fetchScreen(PageNames.outputPage, object : ResultCallback<ScreenBean> {
            override fun onSuccess(t: ScreenBean) {
                if (t.code == 0) {
                    // Takes the first entry of data; an empty data list throws here.
                    initChooseDialog(t.data[0].choose)
                } else {
                    showToast(t.message)
                }
            }

            override fun onFailure(e: Throwable) {
                showToast("网络不给力!")
            }
        })
    }

    /**
     * Builds the picker once, and only from a non-empty list, so later calls change nothing.
     */
    private fun initChooseDialog(items: ArrayList<ScreenBean.ChooseItem>) {
        if (items.size != 0 && chooseDialog == null) {
            chooseDialog = ChoosePicker(this, items)
            val selectListener = object : DateSelectDialog.OnSelectListener {
                override fun onSelect(bean: ScreenBean.ChooseItem) {
                    tv_scope_time.text = "(${bean.name})"
                    // A preset choice replaces both ends of the range at once and reloads
                    // immediately.
                    queryParams["ts"] = bean.key1!!.ts
                    queryParams["tf"] = bean.key1!!.tf
                    restartLoading()
                }
            }

            val dateListener = object : DatePickerDialog.OnDateSetListener {
                // A custom range takes two steps. The start date sets ts and shows that date. The
                // end date sets tf, shows "start~end" and only then reloads, so the list is never
                // queried with a new start and an old end.
                override fun onDateSelected(year: Int, month: Int, day: Int, isStart: Boolean) {
                    val date = TextUtil.formatDate(year, month, day)
                    if (isStart) {
                        queryParams["ts"] = date
                        tv_scope_time.text = date
                    } else {
                        queryParams["tf"] = date
                        tv_scope_time.text = "${tv_scope_time.text}~$date"
                        restartLoading()
                    }
                }
            }

            chooseDialog!!.setSelectListeners(selectListener, dateListener)
        }
    }


    private fun loadExportList() {
        // The keyword is read from the search box for the first page, so later pages keep the
        // keyword of the list shown.
        if (page == 1) keyword = searchEdit.text.toString()
        ApiClient.instance.fetchExports(page = page, type = exportType, keywords = keyword, queryParams = queryParams, callback = object : ResultCallback<ExportBean> {
            override fun onSuccess(t: ExportBean) {
                loading.visibility = View.GONE
                // Taken from the response before code is checked, so it is updated even when the
                // server reports an error.
                totalPages = t.page!!.count
                if (t.code == 0) {
                    historyAdapter.addItems(t.data, this@HistoryExportActivity.refreshing)
                } else {
                    showToast(t.message)
                    // Rolling back keeps load-more on the failed page: if page 3 returns an error,
                    // page becomes 2 and the next load-more requests 3 again.
                    if (page > 1) page--
                }
                // Both are called because the same callback serves refresh and load-more, and only
                // one indicator is active.
                historyRv.refreshComplete()
                historyRv.loadMoreComplete()
            }

            override fun onFailure(e: Throwable) {
                loading.visibility = View.GONE
                // A failed page is asked for again by the next load-more.
                if (page > 1) page--
                historyRv.refreshComplete()
                historyRv.loadMoreComplete()
            }
        })
    }

    private fun downloadExport(excelName: String) {
        loading.visibility = View.VISIBLE
        // The response is read as raw JSON: code 0 carries data.download as the file link, and any
        // other code shows message.
        ApiClient.instance.requestExportFile(type = exportType, excelName = excelName, callback = object : ResultCallback<String> {
            override fun onSuccess(t: String) {
                loading.visibility = View.GONE
                val json = JSONObject(t)
                val code = json.optInt("code")
                val msg = json.optString("message")
                if (code == 0) {
                    val url = json.optJSONObject("data").optString("download")
                    // The excel name goes along with the link, so the next screen can name the
                    // local file.
                    Navigator.startOpenExcel(this@HistoryExportActivity, url, excelName)
                } else {
                    showToast(msg)
                }
            }

            override fun onFailure(e: Throwable) {
                loading.visibility = View.GONE
                showToast("网络不给力!")
            }
        })
    }

    private fun initRecyclerView() {
        historyRv.showRefreshTimeVisible()
        historyRv.layoutManager = LinearLayoutManager(this)
        historyAdapter = ExportHistoryAdapter(this, exportItems)
        historyRv.adapter = historyAdapter
        // Each row's download tap passes that export's excel name to downloadExport.
        historyAdapter.setOnDownloadClickListener {
            downloadExport(it)
        }
    }

    override fun initData() {
        ll_date_select.setOnClickListener(this)
        // onLoadMore only advances page when more pages remain, and both handlers reuse
        // loadExportList.
        historyRv.setLoadingListener(object : XRecyclerView.LoadingListener {
            override fun onLoadMore() {
                refreshing = false
                // Stops once page reaches totalPages (0 when there are no exports); then no request
                // is made and the list is marked as having no more.
                if (page >= totalPages) {
                    historyRv.setNoMore(true)
                } else {
                    page++
                    loadExportList()
                }
            }

            override fun onRefresh() {
                refreshing = true
                page = 1
                loadExportList()
            }
        })


    }

}
