/*
 * Shows a paged list of merchant records from ApiClient.fetchConsumers in an XRecyclerView, with
 * pull-to-refresh, load-more and a time filter popup. newInstance stores pageType and selectable
 * as arguments, onCreate reads them back, and initView then builds the adapter from them and loads
 * the first page. The fields page, pageCount, refreshing, keyword and filters are shared: the
 * loading listener and the filter listeners change them and then call loadData, whose callback
 * hides the loading view, ends the refresh or load-more and steps page back on failure. The date
 * button does nothing until setScreenData has built the popup.
 */
package deng.com.operation.ui.me.consumer

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import com.jcodecraeer.xrecyclerview.XRecyclerView
import deng.com.operation.R
import deng.com.operation.api.ApiClient
import deng.com.operation.api.ResultCallback
import deng.com.operation.base.BaseActivity
import deng.com.operation.base.BaseFragment
import deng.com.operation.bean.MerchantBean
import deng.com.operation.bean.ScreenBean
import deng.com.operation.constant.ParamKeys
import deng.com.operation.ui.date.ChoosePicker
import deng.com.operation.ui.date.DatePickerDialog
import deng.com.operation.ui.date.DateSelectDialog
import deng.com.operation.util.crypto.TextUtil
import kotlinx.android.synthetic.main.fragment_consumer_list.*

class ConsumerListFragment : BaseFragment(), View.OnClickListener {
    // Set only from the fragment arguments in onCreate and passed to both the request and the
    // adapter.
    var pageType = ""
        private set
    // page is the page being requested and pageCount is the total the server last reported;
    // load-more stops once page reaches pageCount.
    var page = 1
    var pageCount = 1
    var keyword = ""
    // Sent with every request, so a chosen time range stays in force across refreshes and
    // load-more.
    var filters: HashMap<String, String> = HashMap()
    lateinit var consumerAdapter: MerchantAdapter
    private val merchants = ArrayList<MerchantBean.MerChantData>()
    private var screenData = ArrayList<ScreenBean.ScreenData>()
    /**
     * 是否为下拉刷新（否则为上拉加载更多）
     */
    var refreshing = false
    //显示菜单弹出
    private var filterPopup: ChoosePicker? = null//筛选
    // Read from the ParamKeys.isExport argument and handed to the adapter.
    private var selectable: Boolean = false

    companion object Factory{
        /**
         * Arguments are the only input; onCreate reads them with !!, so a fragment made without
         * this factory fails there.
         */
        fun newInstance(pageType:String,selectable:Boolean):ConsumerListFragment{
            val instance = ConsumerListFragment()
            val args = Bundle()
            args.putString(ParamKeys.pageType,pageType)
            args.putBoolean(ParamKeys.isExport,selectable)
            instance.arguments = args
            return instance
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Read here rather than in initView because initView passes pageType to the adapter.
        pageType = arguments!!.getString(ParamKeys.pageType)
        selectable = arguments!!.getBoolean(ParamKeys.isExport,false)
    }
    override fun getLayoutId(): Int {
        return R.layout.fragment_consumer_list
    }

    override fun initView() {
        consumerRv.layoutManager = LinearLayoutManager(activity)
        consumerAdapter = MerchantAdapter(activity,merchants,pageType,selectable)
        consumerRv.adapter = consumerAdapter
        // The loading view covers the list until the first answer arrives; both callbacks hide it
        // again.
        loading_frag.visibility = View.VISIBLE
        loadData()
    }

    // Requests the current page with the current keyword and filters; callers set page and
    // refreshing before calling.
    fun loadData() {
        ApiClient.instance.fetchConsumers(page,pageType,keyword,filters,object:ResultCallback<MerchantBean>{
            override fun onFailure(t: Throwable) {
                // An answer that comes after the view is gone has nothing left to show.
                if (view == null) return
                // A failed page is asked for again by the next load-more.
                if (page > 1) page--
                loading_frag.visibility = View.GONE
                showToast("")
                consumerRv.refreshComplete()
                consumerRv.loadMoreComplete()
            }

            override fun onSuccess(t: MerchantBean) {
                if (view == null) return
                loading_frag.visibility = View.GONE
                if (t.code==0){
                    // The total from this response bounds later load-more calls; a success with a
                    // null page object throws here.
                    pageCount = t.page!!.count
                    consumerAdapter.addItems(t.data,refreshing)
                }else{
                    showToast(t.message)
                    // Same rollback as on failure, e.g. a failed page 2 leaves page at 1, so the
                    // next load-more asks for page 2 again.
                    if (page > 1) page--
                }
                consumerRv.refreshComplete()
                consumerRv.loadMoreComplete()
            }
        })
    }

    override fun initData() {
        ll_date_select.setOnClickListener(this)
        consumerRv.setLoadingListener(object:XRecyclerView.LoadingListener{
            override fun onLoadMore() {
                refreshing = false
                // With pageCount 3 and page 3, the list is marked as having no more and no request
                // is sent.
                if (page>=pageCount){
                    consumerRv.setNoMore(true)
                }else{
                    page++
                    loadData()
                }
            }

            // Going back to page 1 with refreshing set lets the adapter treat the result as a
            // fresh first page.
            override fun onRefresh() {
                refreshing = true
                page = 1
                loadData()
            }
        })
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ll_date_select -> {
                showFilter()
            }
        }
    }

    // Replaces the screen data and builds the popup from it.
    fun setScreenData(timeList: ArrayList<ScreenBean.ScreenData>) {
        this.screenData = timeList
        updateTimeFilter()
    }

    // Only entries keyed "time" with at least one choice feed the popup and set the filter title;
    // if none match, the popup is built with an empty list.
    private fun updateTimeFilter() {
        if (screenData.size != 0) {
            var chooseItems = ArrayList<ScreenBean.ChooseItem>()
            screenData.forEach {
                when (it.key) {
                    "time" -> {
                        if (it.choose.size > 0) {
                            //筛选标题
                            tv_scope_des.text = it.name
                            //筛选内容
                            chooseItems.addAll(it.choose)
                        }
                    }
                }
            }
            // The popup and its listeners are built only once, so later screen data updates the
            // title but not the popup choices.
            if (filterPopup == null) {
                filterPopup = ChoosePicker(activity as BaseActivity, chooseItems)
                val itemSelectListener = object : DateSelectDialog.OnSelectListener {
                    override fun onSelect(bean: ScreenBean.ChooseItem) {
                        tv_scope_time.text = "(" + bean.name + ")"
                        filters[""] = bean.key1!!.ts
                        filters[""] = bean.key1!!.tf
                        // A new time choice restarts from page 1 as a refresh and shows the
                        // loading view again.
                        refreshing = true
                        page = 1
                        loading_frag.visibility = View.VISIBLE
                        loadData()
                    }
                }

                val onDateListener = object :DatePickerDialog.OnDateSetListener{
                    override fun onDateSelected(year: Int, monthOfYear: Int, dayOfMonth: Int, isStart: Boolean) {
                        val selectDate = TextUtil.formatDate(year, monthOfYear, dayOfMonth)
                        // The start date only updates the label; the list reloads when the end
                        // date is picked, appending it after the start as start~end.
                        if (isStart){
                            filters[""] = selectDate
                            tv_scope_time.text = selectDate
                        }else{
                            filters[""] = selectDate
                            tv_scope_time.text = tv_scope_time.text.toString()+"~"+selectDate
                            refreshing = true
                            page = 1
                            loading_frag.visibility = View.VISIBLE
                            loadData()
                        }
                    }

                }
                filterPopup?.setSelectListeners(itemSelectListener,onDateListener)
            }
        }
    }
    /**
     * 弹出筛选popupWindow
     */
    private fun showFilter() {
        // Does nothing before setScreenData has created the popup.
        filterPopup?.showPicker()
    }

}
