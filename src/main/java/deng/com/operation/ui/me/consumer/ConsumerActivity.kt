/*
 * Shows two tabs of consumer lists in a ViewPager, with a filter drawer and a keyword search box.
 * When started with the export extra, it turns into an export screen with select-all and
 * captcha-confirmed export. initView must call readExtras before initViewPager, because each list
 * fragment receives isExport when it is created and the pager opens at initialTab. Screen data
 * fetched once from the API goes to the filter fragment and to every list fragment. Filtering,
 * searching, select-all and export all act only on the fragment at the pager's current item. The
 * two captcha dialogs are built once, and they share one lazily created ExportTask.
 */
package deng.com.operation.ui.me.consumer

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
import deng.com.operation.bean.MerchantBean
import deng.com.operation.bean.ScreenBean
import deng.com.operation.constant.ParamKeys
import deng.com.operation.constant.PageNames
import deng.com.operation.ui.date.CaptchaDialog
import deng.com.operation.ui.date.ExportTask
import deng.com.operation.ui.date.Navigator
import deng.com.operation.ui.date.PopupHelper
import deng.com.operation.ui.sale.ScreenFilterFragment
import deng.com.operation.util.crypto.TextUtil

import kotlinx.android.synthetic.main.activity_consumer.*

class ConsumerActivity : BaseActivity(), View.OnClickListener, ScreenFilterFragment.ScreenListener {

    // Built on the first showExportMenu call; its export and history rows send clicks back to
    // onClick. onDestroy dismisses it and clears the reference.
    private var popupWindow: PopupWindow? = null
    // One flag for the whole screen, flipped by toggleSelectAll. It is applied only to the tab
    // that is showing at the time of the click.
    private var isAllSelected: Boolean = false
    private var filterFragment: ScreenFilterFragment? = null
    // Set from the intent in readExtras. It must be set before initViewPager, because the
    // fragments copy it when they are created.
    private var isExport: Boolean = false
    // Pager position to open on. The export screen gets it from the tab that was showing on the
    // screen that launched it.
    private var initialTab: Int = 0
    // Created on first use and reused. Its confirm listener is replaced on every
    // showExportSelectDialog call.
    private var selectDialog: CaptchaDialog? = null
    // Created on first use. Its listener is set only once, so it reads the current fragment's
    // state each time it is confirmed.
    private var searchDialog: CaptchaDialog? = null
    // Built lazily by whichever dialog is confirmed first, then shared by both dialogs.
    private var exportTask: ExportTask? = null
    // Passed to ExportTask as its list endpoint.
    private var listUrl: String = "consumer/list"
    // Used for the screen fetch, the filter fragment, ExportTask and the history screen.
    private var apiUrl: String = PageNames.consumerPage

    // Index 0 holds the none page type and index 1 holds eshop. These indexes match the pager
    // positions and tab titles, and every current-tab lookup relies on that.
    val fragmentList: ArrayList<ConsumerListFragment> = ArrayList()

    override fun getLayoutId(): Int {
        return R.layout.activity_consumer
    }

    // initFilter runs before loadScreenData so that filterFragment is already set when the fetch
    // result arrives.
    override fun initView() {
        this.initSearch()
        this.readExtras()
        this.initViewPager()
        this.initFilter()
        this.loadScreenData()
    }

    private fun initSearch() {
        // Only the IME search action starts a search. Any other action returns false, so the
        // default handling still runs.
        this.searchEdit!!.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(view: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                var handled = false
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    this@ConsumerActivity.searchMerchants()
                    handled = true
                }
                return handled
            }
        })
    }

    private fun initViewPager() {
        this.fragmentList.add(ConsumerListFragment.newInstance(PageNames.none, this.isExport))
        this.fragmentList.add(ConsumerListFragment.newInstance(PageNames.eshop, this.isExport))
        // The adapter reads fragmentList, so both fragments must be added before it is set.
        this.consumerVp!!.setAdapter(ConsumerPagerAdapter(supportFragmentManager))
        this.consumerTab!!.setupWithViewPager(this.consumerVp)
        this.consumerVp!!.setCurrentItem(this.initialTab)
    }

    private fun loadScreenData() {
        // Screen data is applied only when the response code is 0. Any other code shows the server
        // message, and a network failure shows a fixed toast.
        ApiClient.instance.fetchScreen(this.apiUrl, object : ResultCallback<ScreenBean> {
            override fun onFailure(e: Throwable) {
                this@ConsumerActivity.showToast("网络不给力!")
            }

            override fun onSuccess(t: ScreenBean) {
                if (t.code == 0)
                    this@ConsumerActivity.applyScreenData(t.data)
                else
                    this@ConsumerActivity.showToast(t.message)
            }
        })
    }

    private fun initFilter() {
        this.filterFragment = ScreenFilterFragment.newInstance(this.apiUrl)
        // Puts the filter fragment into the consumerFilter container inside the drawer.
        this.supportFragmentManager.beginTransaction().replace(R.id.consumerFilter, this.filterFragment!!).commit()
        // Locked closed: the drawer opens only from the filter buttons
        this.consumerDrawer!!.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        // The listener is set on the instance directly, so it does not wait for the asynchronous
        // commit.
        this.filterFragment?.setScreenListener(this)
    }

    // The same list instance goes to the filter fragment and to every list fragment.
    private fun applyScreenData(list: ArrayList<ScreenBean.ScreenData>) {
        this.filterFragment?.setScreenData(list)
        for (fragment in this.fragmentList)
            fragment.setScreenData(list)
    }

    // Closes the drawer, then reloads the current tab from page 1 with the chosen filters. The map
    // is copied, so later changes to selectMap do not reach the fragment. This needs the current
    // fragment's view to exist.
    override fun onFilterChanged(selectMap: HashMap<String, String>) {
        this.consumerDrawer!!.closeDrawer(this.consumerFilter)
        val fragment = this.fragmentList[this.consumerVp!!.getCurrentItem()]
        fragment.filters = HashMap(selectMap)
        fragment.refreshing = true
        fragment.page = 1
        fragment.view!!.findViewById<AVLoadingIndicatorView>(R.id.loading_frag).visibility = View.VISIBLE
        fragment.loadData()
    }

    // In normal mode the right text opens the filter and the more icon opens the export menu. In
    // export mode it shows the close icon, the select-all text, the search-filter button and the
    // export menu bar, and leaves rightImg as the layout set it.
    private fun readExtras() {
        this.isExport = this.intent.getBooleanExtra(ParamKeys.isExport, false)
        this.initialTab = this.intent.getIntExtra(ParamKeys.index, 0)
        if (!this.isExport) {
            this.titleText!!.text = "消费者"
            this.rightText!!.text = "筛选"
            this.rightText!!.visibility = View.VISIBLE
            this.rightImg!!.visibility = View.VISIBLE
            this.rightImg!!.setImageResource(R.drawable.nav_more)
        } else {
            this.titleText!!.text = "导出数据"
            this.rightText!!.visibility = View.VISIBLE
            this.backImg!!.setImageResource(R.drawable.nav_close)
            this.rightText!!.setBackgroundResource(R.drawable.bg_white_stroke)
            this.rightText!!.text = "全选"
            this.searchFilter!!.visibility = View.VISIBLE
            this.ll_export_menu!!.visibility = View.VISIBLE
        }
    }

    // The ll_export and ll_history rows are not wired here; showExportMenu wires them when the
    // popup is built.
    override fun initData() {
        this.rightImg!!.setOnClickListener(this)
        this.backImg!!.setOnClickListener(this)
        this.rightText!!.setOnClickListener(this)
        this.searchFilter!!.setOnClickListener(this)
        this.exportSelect!!.setOnClickListener(this)
        this.exportSearch!!.setOnClickListener(this)
    }

    // rightText does one of two things: in export mode it toggles select-all, and otherwise it
    // opens the filter drawer.
    @RequiresApi(Build.VERSION_CODES.KITKAT)
    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.backImg -> this.onBackPressed()
            R.id.rightImg -> this.showExportMenu()
            R.id.rightText -> if (this.isExport) {
                this.toggleSelectAll()
            } else {
                this.consumerDrawer!!.openDrawer(this.consumerFilter)
            }
            R.id.exportSearch -> this.showSearchDialog()
            R.id.exportSelect -> this.showExportSelectDialog()
            R.id.searchFilter -> this.consumerDrawer!!.openDrawer(this.consumerFilter)
            R.id.ll_export -> {
                this.popupWindow?.dismiss()
                // Opens a new instance of this screen in export mode on the tab that is showing
                // now.
                val exportIntent = Intent(this, ConsumerActivity::class.java)
                exportIntent.putExtra(ParamKeys.isExport, true)
                exportIntent.putExtra(ParamKeys.index, this.consumerVp!!.currentItem)
                this.startActivity(exportIntent)
            }
            R.id.ll_history -> {
                this.popupWindow?.dismiss()
                Navigator.startHistoryExport(this, this.apiUrl)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        if (null != this.popupWindow) {
            this.popupWindow?.dismiss()
            this.popupWindow = null
        }
    }

    // Back first closes the filter's brand panel if it is open, then the drawer, and only then
    // falls through to the default behaviour.
    override fun onBackPressed() {
        if (this.consumerDrawer!!.isDrawerOpen(this.consumerFilter)) {
            val fragment = this.filterFragment
            if (fragment != null && fragment.isBrandPanelOpen()) {
                fragment.closeBrandPanel()
            } else {
                this.consumerDrawer!!.closeDrawer(this.consumerFilter)
            }
        } else {
            super.onBackPressed()
        }
    }

    // Joins the mid of each selected item on the current tab with commas; for example, selected
    // mids 7 and 9 give "7,9". When the result is empty, a toast is shown instead of the dialog.
    private fun showExportSelectDialog() {
        val fragment = this.fragmentList[this.consumerVp!!.currentItem]
        val selected = ArrayList<MerchantBean.MerChantData>()
        for (item in fragment.consumerAdapter.items) {
            if (item.isSelect)
                selected.add(item)
        }
        val list = ArrayList<String>()
        for (item in selected)
            list.add(item.mid)
        val joined = TextUtil.join(list, ",")
        if (joined == "") {
            this.showToast("请选择导出项")
        } else {
            if (null == this.selectDialog) {
                this.selectDialog = CaptchaDialog()
            }
            // Set on every call so the listener exports the current selection
            this.selectDialog?.setOnConfirmListener(object : CaptchaDialog.OnConfirmListener {
                override fun onConfirm(captcha: String) {
                    if (null == this@ConsumerActivity.exportTask)
                        this@ConsumerActivity.exportTask = ExportTask(
                            this@ConsumerActivity, "", this@ConsumerActivity.listUrl, this@ConsumerActivity.apiUrl)
                    // The page type is read again when the dialog is confirmed, while joined holds
                    // the selection made when the dialog was opened.
                    val current = this@ConsumerActivity.fragmentList[this@ConsumerActivity.consumerVp!!.currentItem]
                    this@ConsumerActivity.exportTask?.exportWithPageType(captcha, joined, current.pageType)
                }
            })
            this.selectDialog?.show(this.supportFragmentManager, "select")
        }
    }

    // Export params are built at confirm time from the current fragment: page, keyword and
    // pagetype. The filters are added last, so a filter with the same key replaces those values.
    private fun showSearchDialog() {
        if (null == this.searchDialog) {
            this.searchDialog = CaptchaDialog()
            this.searchDialog?.setOnConfirmListener(object : CaptchaDialog.OnConfirmListener {
                override fun onConfirm(captcha: String) {
                    if (null == this@ConsumerActivity.exportTask)
                        this@ConsumerActivity.exportTask = ExportTask(
                            this@ConsumerActivity, "", this@ConsumerActivity.listUrl, this@ConsumerActivity.apiUrl)
                    val fragment = this@ConsumerActivity.fragmentList[this@ConsumerActivity.consumerVp!!.currentItem]
                    val map: java.util.HashMap<String, String> = java.util.HashMap()
                    map.put("page", fragment.page.toString())
                    map.put("keyword", fragment.keyword)
                    map.put("pagetype", fragment.pageType)
                    map.putAll(fragment.filters)
                    this@ConsumerActivity.exportTask!!.exportWithParams(map, captcha)
                }
            })
        }
        this.searchDialog?.show(this.supportFragmentManager, "search")
    }

    // Sets the trimmed text as the current tab's keyword and reloads that tab from page 1, showing
    // its loading indicator.
    private fun searchMerchants() {
        val fragment = this.fragmentList[this.consumerVp!!.currentItem]
        fragment.keyword = this.searchEdit!!.getText().toString().trim()
        fragment.view!!.findViewById<AVLoadingIndicatorView>(R.id.loading_frag).visibility = View.VISIBLE
        fragment.refreshing = true
        fragment.page = 1
        fragment.loadData()
    }

    // Flips the flag, swaps the label between the two texts, sets every item on the current tab to
    // match, and redraws the list.
    private fun toggleSelectAll() {
        this.isAllSelected = !this.isAllSelected
        if (this.isAllSelected) {
            this.rightText!!.text = "全不选"
        } else {
            this.rightText!!.text = "全选"
        }
        val fragment = this.fragmentList[this.consumerVp!!.currentItem]
        for (data in fragment.consumerAdapter.items)
            data.isSelect = this.isAllSelected
        fragment.consumerAdapter.notifyDataSetChanged()
    }

    @RequiresApi(Build.VERSION_CODES.KITKAT)
    private fun showExportMenu() {
        if (null == this.popupWindow) {
            this.popupWindow = PopupHelper.createPopup(this)
            this.popupWindow?.contentView?.findViewById<LinearLayout?>(R.id.ll_export)?.setOnClickListener(this)
            this.popupWindow?.contentView?.findViewById<LinearLayout?>(R.id.ll_history)?.setOnClickListener(this)
        }
        // Dims the window before the popup is shown, right-aligned under the title bar.
        PopupHelper.dimWindow(this)
        this.popupWindow?.showAsDropDown(this.titleLinear, 0, 0, Gravity.RIGHT)
    }

    // Serves pages straight from fragmentList, and its count is the size of that list.
    inner class ConsumerPagerAdapter(manager: FragmentManager) : FragmentStatePagerAdapter(manager) {

        override fun getItem(position: Int): Fragment {
            return this@ConsumerActivity.fragmentList[position]
        }

        // A re-created activity gets back the fragments the pager restored; fragmentList takes them.
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val fragment = super.instantiateItem(container, position)
            // The fragment returned may be one the pager restored rather than the one stored in
            // the list. Writing it back keeps later lookups by currentItem pointed at the attached
            // fragment.
            this@ConsumerActivity.fragmentList[position] = fragment as ConsumerListFragment
            return fragment
        }

        override fun getCount(): Int {
            return this@ConsumerActivity.fragmentList.size
        }

        override fun getPageTitle(position: Int): CharSequence? {
            // Position 0 gets the first title, and every other position gets the second.
            return if (position == 0) "灯网消费者" else "易商城消费者"
        }

    }
}
