/*
 * Shows one clerk record's details above a two-tab pager of ClerkListFragment lists, in either a
 * browse mode or an export mode chosen by an intent extra. initView reads the intent, builds both
 * list fragments with the clerk's mid and the mode, and wires the pager and tabs. It then adds the
 * filter fragment inside a locked drawer and fetches screen options, which feed both the filter
 * and every list. Search, filter changes, select-all and export all act on the fragment the pager
 * currently shows: they set its fields and call loadClerks, or read its adapter items. In browse
 * mode a popup menu either relaunches this activity in export mode on the same tab or opens the
 * export history. Exports go through CaptchaDialog, whose confirm callbacks lazily create one
 * ExportTask that both dialogs share.
 */
package deng.com.operation.ui.me.distributor

import android.content.Intent
import android.os.Build
import android.support.annotation.RequiresApi
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter
import android.support.v4.widget.DrawerLayout
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView

import com.jcodecraeer.xrecyclerview.progressindicator.AVLoadingIndicatorView

import deng.com.operation.R
import deng.com.operation.api.ApiClient
import deng.com.operation.api.ResultCallback
import deng.com.operation.base.BaseActivity
import deng.com.operation.bean.ClerkBean
import deng.com.operation.bean.ScreenBean
import deng.com.operation.constant.PageNames
import deng.com.operation.constant.ParamKeys
import deng.com.operation.ui.date.CaptchaDialog
import deng.com.operation.ui.date.ExportTask
import deng.com.operation.ui.date.Navigator
import deng.com.operation.ui.date.PopupHelper
import deng.com.operation.ui.sale.ScreenFilterFragment
import deng.com.operation.util.crypto.TextUtil

import kotlinx.android.synthetic.main.activity_distributor_second.*

/**
 * 分销商-二级页面
 */

class DistributorSecondActivity : BaseActivity(), View.OnClickListener, ScreenFilterFragment.ScreenListener {


    private var exportMode = false  //是否是导出模式
    private var exportDialog: CaptchaDialog? = null
    private var searchDialog: CaptchaDialog? = null
    private var exportTask: ExportTask? = null
    private var menuPopup: PopupWindow? = null
    // Select-all state; only toggleSelectAll writes it, so it is not reset when the user switches
    // tabs.
    private var allSelected = false
    private var clerkData: ClerkBean.ClerkData? = null
    // Tab to show first, read from the index extra with a default of 0; the export menu passes the
    // current tab here when it relaunches.
    private var initialTab = 0
    // Taken from the clerk data's mid in initFromIntent, then handed to both list fragments and to
    // ExportTask; other classes can read it but not set it.
    var clerkMid = ""
        private set
    private var filterFragment: ScreenFilterFragment? = null    //筛选Frag
    val clerkListPath = "clerk/clerklist"

    // Kept in tab order (0 = all, 1 = sales), so fragments[viewPage.currentItem] is always the
    // visible list.
    val fragments = ArrayList<ClerkListFragment>()
    val pageType = PageNames.clerkOrderPage

    override fun getLayoutId(): Int {
        return R.layout.activity_distributor_second
    }

    override fun initView() {
        // initFromIntent must run before the fragments are created, because newInstance receives
        // clerkMid and exportMode; called earlier, both fragments would get "" and false.
        setupSearchEditor()
        initFromIntent()
        fragments.add(ClerkListFragment.newInstance(PageNames.all, clerkMid, exportMode))
        fragments.add(ClerkListFragment.newInstance(PageNames.sales, clerkMid, exportMode))
        viewPage.adapter = DistributorPagerAdapter(supportFragmentManager)
        tabLayout.setupWithViewPager(viewPage)
        // Set after the adapter is attached so the pager can move to the requested page.
        viewPage.currentItem = initialTab
        setupFilterDrawer()
        // Runs after setupFilterDrawer because applyScreenData dereferences filterFragment with
        // !!.
        loadScreenData()
    }

    private fun setupSearchEditor() {
        searchEdit.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                // Only the keyboard's search action is handled and consumed; returning false for
                // other actions leaves their default handling in place.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    performSearch()
                    return true
                }
                return false
            }
        })
    }

    private fun performSearch() {
        val currentFragment = fragments[viewPage.currentItem]
        val query = searchEdit.text.toString()
        // Setting the trimmed query, refresh = true and page 1 makes the current list reload from
        // its first page; the other tab keeps its old keyword.
        currentFragment.filterValue = query.trim()
        currentFragment.refresh = true
        currentFragment.page = 1
        // requireView throws if the fragment has no view yet, so this step relies on the current
        // page already being laid out.
        currentFragment.requireView().findViewById<AVLoadingIndicatorView>(R.id.loading_frag).visibility = View.VISIBLE
        currentFragment.loadClerks()
    }

    private fun loadScreenData() = ApiClient.instance.fetchScreen(pageType,
            object : ResultCallback<ScreenBean> {
                override fun onFailure(e: Throwable) {
                    showToast("网络不给力!")
                }

                override fun onSuccess(t: ScreenBean) {
                    // A code of 0 means success; any other code shows the server's message, and
                    // transport failures show a generic network toast.
                    if (t.code == 0) {
                        applyScreenData(t.data)
                    } else {
                        showToast(t.message)
                    }
                }
            })

    override fun onDestroy() {
        super.onDestroy()
        // Dismissing the popup here keeps its window from outliving the activity.
        if (menuPopup != null) {
            menuPopup!!.dismiss()
            menuPopup = null
        }
    }

    private fun setupFilterDrawer() {
        filterFragment = ScreenFilterFragment.newInstance(pageType)
        supportFragmentManager.beginTransaction().replace(R.id.secondFilter, filterFragment!!).commit()
        // Locked closed, the drawer cannot be swiped open; it opens only through the openDrawer
        // calls in onClick.
        secondDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        filterFragment!!.setScreenListener(this)
    }

    private fun applyScreenData(list: ArrayList<ScreenBean.ScreenData>) {
        filterFragment!!.setScreenData(list)
        for (frag in fragments) {
            frag.setTimeOptions(list)
        }
    }

    // Only the current tab receives the new filters. Copying selectMap into a new HashMap stops
    // later edits in the filter fragment from changing this fragment's stored map.
    override fun onFilterChanged(selectMap: HashMap<String, String>) {
        secondDrawer.closeDrawer(secondFilter)
        val currentFragment = fragments[viewPage.currentItem]
        currentFragment.filterMap = HashMap(selectMap)
        currentFragment.refresh = true
        currentFragment.page = 1
        currentFragment.requireView().findViewById<AVLoadingIndicatorView>(R.id.loading_frag).visibility = View.VISIBLE
        currentFragment.loadClerks()
    }

    private fun initFromIntent() {
        exportMode = intent.getBooleanExtra(ParamKeys.isExport, false)
        clerkData = intent.getParcelableExtra(ParamKeys.data)
        initialTab = intent.getIntExtra(ParamKeys.index, 0)
        // The data extra is required: clerkMid and all the header fields come from it.
        clerkMid = clerkData!!.mid
        // Browse mode makes rightText open the filter and rightImg open the export menu. Export
        // mode turns rightText into the select-all toggle and swaps the back icon for a close
        // icon; onClick branches on the same flag.
        if (!exportMode) {
            titleText.text = "会员详情"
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
            //显示搜索、筛选，导出工具
            searchFilter.visibility = View.VISIBLE
            ll_export_menu.visibility = View.VISIBLE
        }
        bindClerkInfo()
    }

    private fun bindClerkInfo() {
        // The safe calls mean a null field shows as "null" inside the labelled strings rather than
        // crashing.
        tv_allclerk.text = clerkData?.allclerk
        tv_state.text = "状态：${clerkData?.state}"
        tv_user_type.text = "会员组：${clerkData?.type}"
        tv_account.text = "会员账号：${clerkData?.username}"
        tv_nickname.text = "会员名称：${clerkData?.nickname}"
        tv_salesclerk.text = clerkData?.salesclerk
        tv_check_money.text = "￥${clerkData?.money}"
    }

    override fun initData() {
        // The popup's ll_export and ll_history rows are registered later, in showExportMenu.
        backImg.setOnClickListener(this)
        rightImg.setOnClickListener(this)
        rightText.setOnClickListener(this)
        searchFilter.setOnClickListener(this)
        exportSelect.setOnClickListener(this)
        exportSearch.setOnClickListener(this)
    }

    @RequiresApi(Build.VERSION_CODES.KITKAT)
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.backImg -> onBackPressed()
            R.id.rightImg -> {
                showExportMenu()
            }
            R.id.rightText -> {
                if (exportMode)
                    toggleSelectAll()
                else
                    secondDrawer.openDrawer(secondFilter)
            }
            R.id.searchFilter -> {
                secondDrawer.openDrawer(secondFilter)
            }
            R.id.exportSearch -> {
                showSearchDialog()
            }
            R.id.exportSelect -> {
                exportSelected()
            }
            // Relaunches this activity with the same clerk data, the export flag set, and the
            // current tab as the starting index.
            R.id.ll_export -> {
                menuPopup!!.dismiss()
                val intent = Intent(this, DistributorSecondActivity::class.java)
                intent.putExtra(ParamKeys.data, clerkData)
                intent.putExtra(ParamKeys.isExport, true)
                intent.putExtra(ParamKeys.index, viewPage.currentItem)
                startActivity(intent)
            }
            R.id.ll_history -> {
                menuPopup!!.dismiss()
                Navigator.startHistoryExport(this, pageType)
            }
        }
    }

    override fun onBackPressed() {
        // Back unwinds in layers: first the brand panel inside the filter, then the drawer, and
        // only then the normal back action.
        if (secondDrawer.isDrawerOpen(secondFilter)) {
            if (filterFragment != null && filterFragment!!.isBrandPanelOpen())
                filterFragment!!.closeBrandPanel()
            else
                secondDrawer.closeDrawer(secondFilter)
        } else {
            super.onBackPressed()
        }
    }

    private fun exportSelected() {
        val currentFragment = fragments[viewPage.currentItem]
        val mids = ArrayList<String>()
        // Collects the mids of items marked isSelect == 1; for mids a, b, c with flags 1, 0, 1,
        // selectMids becomes "a,c".
        currentFragment.adapter!!.items.filter { it.isSelect == 1 }
                .mapTo(mids) { it.mid }
        val selectMids = TextUtil.join(mids, ",")
        // An empty joined string means nothing was selected, so no dialog is shown.
        if (selectMids == "")
            showToast("请选择导出项")
        else {
            // The dialog is built once; the listener is bound on every call so it exports the current selection.
            if (exportDialog == null) exportDialog = CaptchaDialog()
            run {
                exportDialog!!.setOnConfirmListener(object : CaptchaDialog.OnConfirmListener {
                    override fun onConfirm(captcha: String) {
                        // ExportTask is created on first confirm and reused by both dialogs.
                        // selectMids is fixed when the button is tapped, but pageType comes from
                        // the fragment that is current when the user confirms.
                        if (exportTask == null) {
                            exportTask = ExportTask(this@DistributorSecondActivity, clerkMid, clerkListPath, pageType)
                        }
                        val theFragment = fragments[viewPage.currentItem]
                        exportTask!!.exportWithPageType(captcha, selectMids, theFragment.pageType)
                    }
                })
            }
            exportDialog!!.show(supportFragmentManager, "select")
        }
    }

    private fun showSearchDialog() {
        // The listener is bound only once, yet it reads the current fragment's page, keyword, type
        // and filters each time it fires, so it always exports the current state.
        if (searchDialog == null) {
            searchDialog = CaptchaDialog()
            searchDialog!!.setOnConfirmListener(object : CaptchaDialog.OnConfirmListener {
                override fun onConfirm(captcha: String) {
                    if (exportTask == null) {
                        exportTask = ExportTask(this@DistributorSecondActivity, clerkMid, clerkListPath, pageType)
                    }
                    val theFragment = fragments[viewPage.currentItem]
                    val params = HashMap<String, String>()
                    params.put("page", theFragment.page.toString())
                    params.put("keyword", theFragment.filterValue)
                    params.put("pagetype", theFragment.pageType)
                    // The filter entries are added last, so any key that matches page, keyword or
                    // pagetype overrides those values.
                    params.putAll(theFragment.filterMap)
                    exportTask!!.exportWithParams(params, captcha)
                }
            })
        }
        searchDialog!!.show(supportFragmentManager, "search")
    }

    private fun toggleSelectAll() {
        // Each tap flips the flag and updates the label. It then sets isSelect to 1 or 0 on every
        // item of the current tab only, and notifyDataSetChanged redraws the rows.
        allSelected = !allSelected
        if (allSelected) {
            rightText.text = "全不选"
        } else {
            rightText.text = "全选"
        }
        val currentFragment = fragments[viewPage.currentItem]
        val adapter = currentFragment.adapter
        for (clerk in adapter!!.items) {
            if (allSelected)
                clerk.isSelect = 1
            else
                clerk.isSelect = 0
        }
        adapter.notifyDataSetChanged()
    }

    // The showAsDropDown overload that takes a gravity argument needs API 19, hence the KITKAT
    // requirement that onClick also carries.
    @RequiresApi(Build.VERSION_CODES.KITKAT)
    private fun showExportMenu() {
        // The popup is built once; its two rows send their clicks to this activity's onClick.
        if (menuPopup == null) {
            menuPopup = PopupHelper.createPopup(this)
            menuPopup!!.contentView.findViewById<LinearLayout>(R.id.ll_export).setOnClickListener(this)
            menuPopup!!.contentView.findViewById<LinearLayout>(R.id.ll_history).setOnClickListener(this)
        }
        // dimWindow is called before the popup is shown, on every opening.
        PopupHelper.dimWindow(this)
        menuPopup!!.showAsDropDown(titleLinear, 0, 0, Gravity.RIGHT)
    }

    //======================Distributor PagerAdapter=================================
    inner class DistributorPagerAdapter(manager: FragmentManager) : FragmentStatePagerAdapter(manager) {

        override fun getItem(position: Int): Fragment {
            // Returns the prebuilt fragment; instantiateItem below may replace it with one the
            // pager restored.
            return fragments[position]
        }

        // A re-created activity gets back the fragments the pager restored; fragments takes them.
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val fragment = super.instantiateItem(container, position)
            fragments[position] = fragment as ClerkListFragment
            return fragment
        }

        override fun getCount(): Int {
            return fragments.size
        }

        override fun getPageTitle(position: Int): CharSequence {
            // Position 0 is the all-distributors tab and any other position is the ordering tab,
            // matching the order of fragments.
            return if (position == 0) "全部分销商" else "下单分销商"
        }
    }

}
