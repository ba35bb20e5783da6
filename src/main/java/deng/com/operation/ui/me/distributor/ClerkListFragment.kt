/*
 * Shows second-level clerks one page at a time for the mid and pageType it was created with,
 * fetching them through ApiClient.fetchSecondClerks and rendering them with SecondClerkAdapter.
 * newInstance packs the arguments that onCreate reads. initView builds the list and requests page
 * 1, and initData hooks up the date selector and the list's pull-to-refresh and load-more. Every
 * request reads the shared page, filterValue and filterMap fields, and each answer updates
 * totalPages and hands its items to the adapter along with the refresh flag. setTimeOptions builds
 * the time picker, whose choices reset paging and reload.
 */
package deng.com.operation.ui.me.distributor

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.jcodecraeer.xrecyclerview.XRecyclerView
import com.jcodecraeer.xrecyclerview.progressindicator.AVLoadingIndicatorView

import deng.com.operation.R
import deng.com.operation.api.ApiClient
import deng.com.operation.api.ResultCallback
import deng.com.operation.base.BaseActivity
import deng.com.operation.base.BaseFragment
import deng.com.operation.bean.ClerkBean
import deng.com.operation.bean.ScreenBean
import deng.com.operation.bean.SecondClerkBean
import deng.com.operation.constant.ParamKeys
import deng.com.operation.ui.date.ChoosePicker
import deng.com.operation.ui.date.DatePickerDialog
import deng.com.operation.ui.date.DateSelectDialog
import deng.com.operation.util.crypto.TextUtil

class ClerkListFragment : BaseFragment(), View.OnClickListener {

    var pageType = ""
        private set
    /**
     * True for loads that start again from page 1, such as pull-to-refresh or a new time filter,
     * and false for load-more; it is passed unchanged to addItems.
     */
    var refresh = false
    /**
     * The 1-based page the next request asks for; it is rolled back by one when a later page fails
     * or is rejected.
     */
    var page = 1
    var totalPages = 1                        //总页数
    var filterValue: String = ""
    var filterMap = HashMap<String, String>();
    var adapter: SecondClerkAdapter? = null
        private set
    private var mid = ""
    private var selectable = false

    private var timePopup: ChoosePicker? = null

    private val clerks = ArrayList<ClerkBean.ClerkData>()
    private var timeOptions: ArrayList<ScreenBean.ScreenData> = ArrayList()

    /**
     * Call this only once the view exists if the list holds a time entry with choices, because
     * updateTimeFilter then calls requireView, which throws otherwise.
     */
    fun setTimeOptions(timeList: ArrayList<ScreenBean.ScreenData>) {
        this.timeOptions = timeList
        updateTimeFilter()
    }
    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        // Arguments come from newInstance; a fragment created without them throws at the !! check.
        this.pageType = arguments!!.getString(ParamKeys.pageType)
        this.mid = arguments!!.getString(ParamKeys.mid)
        selectable = arguments!!.getBoolean(ParamKeys.isExport, false)

    }

    private fun updateTimeFilter() {
        // An empty option list leaves the picker unbuilt, so tapping the date selector does
        // nothing until options arrive.
        if (timeOptions.size == 0) {
            return
        }
        //时间筛选条件
        val timeScreenOptions = java.util.ArrayList<ScreenBean.ChooseItem>()
        // Only entries keyed time contribute: their choices are gathered for the picker and the
        // entry's name becomes the scope label.
        for (data in timeOptions) {
            when (data.key) {
                "time" -> if (data.choose.size > 0) {
                    requireView().findViewById<TextView>(R.id.tv_scope_des).text = data.name
                    timeScreenOptions.addAll(data.choose)
                }
            }
        }
        // The picker is built only once, so later calls still update the label but keep the first
        // set of choices.
        if (timePopup == null) {
            timePopup = ChoosePicker(activity as BaseActivity, timeScreenOptions)
            timePopup!!.setSelectListeners(object : DateSelectDialog.OnSelectListener {
                override fun onSelect(bean: ScreenBean.ChooseItem) {
                    requireView().findViewById<TextView>(R.id.tv_scope_time).text = "(" + bean.name + ")"
                    filterMap.put("", bean.key1!!.ts)
                    filterMap.put("", bean.key1!!.tf)
                    // A preset range restarts from page 1 with refresh set, so the results are
                    // requested as a fresh first page.
                    refresh = true
                    page=1
                    requireView().findViewById<AVLoadingIndicatorView>(R.id.loading_frag).visibility = View.VISIBLE
                    loadClerks()
                }
            }, object : DatePickerDialog.OnDateSetListener {
                override fun onDateSelected(year: Int, month: Int, day: Int, isStart: Boolean) {
                    var time = TextUtil.formatDate(year, month, day)
                    // A custom range arrives in two calls: the start date only sets the label, and
                    // the end date appends itself after a tilde and reloads page 1.
                    if (isStart) {
                        filterMap.put("", time)
                        requireView().findViewById<TextView>(R.id.tv_scope_time).text = time
                    } else {
                        filterMap.put("", time)
                        requireView().findViewById<TextView>(R.id.tv_scope_time).text = requireView().findViewById<TextView>(R.id.tv_scope_time).text.toString() + "~" + time
                        refresh = true
                        page=1
                        requireView().findViewById<AVLoadingIndicatorView>(R.id.loading_frag).visibility = View.VISIBLE
                        loadClerks()
                    }
                }
            })
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_clerk_list
    }

    override fun initView() {

        requireView().findViewById<XRecyclerView>(R.id.clerkRv).layoutManager = LinearLayoutManager(activity)
        adapter = SecondClerkAdapter(activity, clerks, selectable)
        requireView().findViewById<XRecyclerView>(R.id.clerkRv).adapter = adapter
        requireView().findViewById<AVLoadingIndicatorView>(R.id.loading_frag).visibility = View.VISIBLE
        loadClerks()
    }


    override fun initData() {

        requireView().findViewById<LinearLayout>(R.id.ll_date_select).setOnClickListener(this)
        requireView().findViewById<XRecyclerView>(R.id.clerkRv).setLoadingListener(object : XRecyclerView.LoadingListener {
            override fun onLoadMore() {
                //上拉加载更多
                refresh = false
                // For example, with totalPages 3 and page 3 the list is marked as having no more
                // and no request is sent; with page 2 it asks for page 3.
                if (page >= totalPages) {
                    requireView().findViewById<XRecyclerView>(R.id.clerkRv).setNoMore(true)
                } else {
                    page++
                    loadClerks()
                }
            }

            override fun onRefresh() {
                //下拉刷新
                refresh = true
                page = 1
                loadClerks()
            }
        })
    }


    fun loadClerks() {
        ApiClient.instance.fetchSecondClerks(mid, pageType, page, filterValue, filterMap, object : ResultCallback<SecondClerkBean> {
            override fun onFailure(e: Throwable) {
                // An answer that comes after the view is gone has nothing left to show.
                if (view == null) return
                // A failed page is asked for again by the next load-more.
                if (page > 1) page--
                requireView().findViewById<AVLoadingIndicatorView>(R.id.loading_frag).visibility = View.GONE
                showToast("")

                requireView().findViewById<XRecyclerView>(R.id.clerkRv).refreshComplete()
                requireView().findViewById<XRecyclerView>(R.id.clerkRv).loadMoreComplete()
            }

            override fun onSuccess(t: SecondClerkBean) {
                if (view == null) return
                requireView().findViewById<AVLoadingIndicatorView>(R.id.loading_frag).visibility = View.GONE
                if (t.code == 0) {
                    // totalPages comes from the answer's page count, which the next load-more
                    // checks against.
                    totalPages = t.page!!.count
                    adapter!!.addItems(t.data.data, refresh)
                } else {
                    showToast(t.message)
                    // A rejected answer rolls the page back just like a failure does, so the same
                    // page is asked for again.
                    if (page > 1) page--
                }
                // Both completions are called on every answer, which ends whichever gesture
                // started the request.
                requireView().findViewById<XRecyclerView>(R.id.clerkRv).refreshComplete()
                requireView().findViewById<XRecyclerView>(R.id.clerkRv).loadMoreComplete()
            }

        })
    }

    override fun onClick(view: View?) {
        // Only ll_date_select is registered with this listener, in initData.
        when (view!!.id) {
            R.id.ll_date_select -> showTimePicker()
        }
    }


    private fun showTimePicker() {
        // Does nothing until setTimeOptions has built the picker.
        timePopup?.showPicker()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {

        /**
         * export becomes the adapter's selectable flag, which turns on the check icons in each
         * row.
         */
        fun newInstance(pageType: String, mid: String, export: Boolean): ClerkListFragment {
            val fragment = ClerkListFragment()
            val bundle = Bundle()
            bundle.putString(ParamKeys.mid, mid)
            bundle.putBoolean(ParamKeys.isExport, export)
            bundle.putString(ParamKeys.pageType, pageType)
            fragment.arguments = bundle
            return fragment
        }
    }
}
