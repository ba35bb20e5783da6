/*
 * Turns a server-supplied list of filter groups into selectable grids, collects the user's picks
 * into one string map, and hands that map to a listener when confirm is tapped. The groups arrive
 * through setScreenData or through loadScreenData after a retry tap, and both paths go through
 * showContent. showContent fills the per-group choice lists, builds the grid adapters and creates
 * the brand list child fragment. Grid taps, brand picks and picker dates all write into
 * filterParams. The brand list slides in over the main panel and back out, and brandPanelOpen
 * records which panel was last requested.
 */
package deng.com.operation.ui.sale

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.support.v7.widget.GridLayoutManager
import java.util.Calendar

import deng.com.operation.R
import deng.com.operation.api.ApiClient
import deng.com.operation.api.ResultCallback
import deng.com.operation.base.BaseFragment
import deng.com.operation.bean.ScreenBean
import deng.com.operation.bean.ScreenBean.BrandItem
import deng.com.operation.bean.ScreenBean.ChooseItem
import deng.com.operation.bean.ScreenBean.ScreenData
import deng.com.operation.constant.ParamKeys
import deng.com.operation.ui.date.DatePickerDialog
import deng.com.operation.util.crypto.TextUtil
import kotlinx.android.synthetic.main.fragment_screen_filter.*

class ScreenFilterFragment : BaseFragment(), View.OnClickListener, ScreenAdapter.OnScreenSelectListener {
    // 品牌面
    private var brandPanelOpen = false
    //选择筛选net data
    private var screenDataList = ArrayList<ScreenData>()
    //用户分类数据
    private var typeChoices = ArrayList<ChooseItem>()
    //日期选择
    private var timeChoices = ArrayList<ChooseItem>()
    //品牌数据
    private var brandChoices = ArrayList<ChooseItem>()
    // Choices for the state group, filled by fillChoiceGroups and shown through stateAdapter.
    private var stateChoices = ArrayList<ChooseItem>()

    // Created in showContent, and read by openBrandPanel and closeBrandPanel, so both need
    // showContent to have run first.
    private lateinit var brandListFragment: BrandListFragment
    // The three grid adapters are built in one pass in setupRecyclerViews, so checking one of them
    // for initialization, as showDatePicker and resetFilter do, covers all three.
    private lateinit var typeAdapter: ScreenAdapter
    private lateinit var stateAdapter: ScreenAdapter
    private lateinit var timeAdapter: ScreenAdapter
    // Holds the chosen values, keyed by group key such as type, state or brandid; confirmFilter
    // passes this same instance to the listener, and resetFilter clears it.
    private var filterParams: HashMap<String, String> = HashMap()
    // Group type read from the arguments in onCreate and sent to fetchScreen.
    private var filterType:String=""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Relies on the fragment having been built through newInstance, because without arguments
        // the !! throws.
        filterType=arguments!!.getString(ParamKeys.type)
    }

    companion object {
        /**
         * Stores type under ParamKeys.type so that onCreate can read it back, including after the
         * system recreates the fragment from its arguments.
         */
        fun newInstance(type:String): ScreenFilterFragment {
            val args = Bundle()
            val fragment = ScreenFilterFragment()
            args.putString(ParamKeys.type,type)
            fragment.arguments = args
            return fragment
        }
    }

    // Must be set through setScreenListener before confirm is tapped, because confirmFilter reads
    // it directly.
    private lateinit var screenListener: ScreenListener

    fun setScreenListener(screen: ScreenListener) {
        this.screenListener = screen
    }


    // Replaces the group list and renders it at once, so the fragment's views must already exist
    // when this is called.
    fun setScreenData(screenData: ArrayList<ScreenData>) {
        this.screenDataList = screenData
        showContent()
    }


    override fun getLayoutId(): Int {
        return R.layout.fragment_screen_filter
    }

    override fun initView() {


    }

    // Switches from the retry view to the main panel before filling the groups, so content shows
    // even if a retry view was visible.
    private fun showContent() {

            ll_origin_root.visibility = View.VISIBLE
            retryRoot.visibility = View.GONE

            fillChoiceGroups()

            brandListFragment = BrandListFragment.newInstance(brandChoices)
            // A brand pick closes the panel, records the brand's id under brandid and shows its
            // name in the brand row; back only closes the panel.
            brandListFragment.setOnBrandListener(object : BrandListFragment.OnBrandListener {
                override fun onBrandSelected(bean: BrandItem) {
                    closeBrandPanel()
                    filterParams["brandid"] = bean.id
                    tv_band_select.text = bean.name
                }

                override fun onBack() {
                    closeBrandPanel()
                }
            })

    }

    // Shows the loading view and requests the groups for filterType; only a reply with code 0
    // replaces screenDataList and renders it, while a failure or any other code hides the main
    // panel and shows the retry view.
    private fun loadScreenData() {

        loading_frag.visibility = View.VISIBLE

        ApiClient.instance.fetchScreen(filterType, object : ResultCallback<ScreenBean> {
            override fun onFailure(throwable: Throwable) {
                ll_origin_root.visibility = View.GONE
                retryRoot.visibility = View.VISIBLE
                loading_frag.visibility = View.GONE
                showToast("")
            }

            override fun onSuccess(t: ScreenBean) {
                loading_frag.visibility = View.GONE
                if (t.code == 0) {
                    screenDataList = t.data
                    showContent()
                }else{
                    ll_origin_root.visibility = View.GONE
                    retryRoot.visibility = View.VISIBLE
                    showToast(t.message)
                }
            }
        })
    }

    // Routes each group by its key into one of four choice lists and shows the group's title; a
    // group with no choices, or with a key outside type, brandid, time and state, adds nothing.
    // For example, a time group with two choices adds both to timeChoices and sets timeName to the
    // group's name.
    private fun fillChoiceGroups() {
        screenDataList.forEach {
            when (it.key) {
                "type" -> {
                    if (it.choose.size > 0) {
                        typeName.text=it.name
                        typeChoices.addAll(it.choose)
                        typeName.visibility=View.VISIBLE
                    }
                }
                "brandid" -> {
                    if (it.choose.size > 0) {
                        bandName.text=it.name
                        brandChoices.addAll(it.choose)
                        bandName.visibility=View.VISIBLE
                        // Only the brand group also reveals ll_brand, the row whose tap opens the
                        // brand panel.
                        ll_brand.visibility=View.VISIBLE
                    }
                }
                "time" -> {
                    if (it.choose.size > 0) {
                        timeName.text=it.name
                        timeChoices.addAll(it.choose)
                        timeName.visibility=View.VISIBLE
                    }
                }
                "state" -> {
                    if (it.choose.size > 0) {
                        stateName.text=it.name
                        stateChoices.addAll(it.choose)
                        stateName.visibility=View.VISIBLE
                    }
                }
            }
        }
        // The adapters are built after the lists are filled, so each grid starts out holding its
        // group's choices.
        setupRecyclerViews()
    }


    // Each grid lays choices out three per row, and the tag given to each adapter matches a group
    // key that onItemSelected switches on.
    private fun setupRecyclerViews() {
        timeRv.layoutManager = GridLayoutManager(activity, 3)
        timeAdapter = ScreenAdapter(activity, timeChoices)
        timeRv.adapter = timeAdapter
        timeAdapter.setSelectListener(this, "time")

        userTypeRv.layoutManager = GridLayoutManager(activity, 3)
        typeAdapter = ScreenAdapter(activity, typeChoices)
        userTypeRv.adapter = typeAdapter
        typeAdapter.setSelectListener(this, "type")

        stateRv.layoutManager = GridLayoutManager(activity, 3)
        stateAdapter = ScreenAdapter(activity, stateChoices)
        stateRv.adapter = stateAdapter
        stateAdapter.setSelectListener(this, "state")

    }

    // A time choice carries its range in key1, which must be non-null here; its start and end show
    // as ts~tf, so ts A and tf B display as A~B. Any other group stores the choice's key under the
    // group key, so a second pick in the same group overwrites the first.
    override fun onItemSelected(bean: ChooseItem, groupKey: String) {
        when (groupKey) {
            "time" -> {
                val scope = bean.key1!!
                filterParams[""] = scope.ts
                filterParams[""] = scope.tf
                tv_time_scope.text = "${scope.ts}~${scope.tf}"
            }
            else -> {
                filterParams[groupKey] = bean.key
            }
        }
        Log.d("ss", "$filterParams")
    }

    // Wires the five clickable views to onClick, including the retry row so that a failed load can
    // be repeated.
    override fun initData() {
        ll_brand.setOnClickListener(this)
        reset.setOnClickListener(this)
        confirm.setOnClickListener(this)
        ll_select_time.setOnClickListener(this)
        retryLinear.setOnClickListener(this)

    }


    // The retry branch restores the main panel before calling loadScreenData, which shows the
    // loading view and swaps back to retry if the load fails again.
    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.ll_brand -> openBrandPanel()
            R.id.retryLinear -> {
                retryRoot.visibility = View.GONE
                ll_origin_root.visibility = View.VISIBLE
                loadScreenData()
            }
            R.id.ll_select_time -> {
                showDatePicker()
            }
            R.id.confirm -> {
                confirmFilter()
            }
            R.id.reset -> {
                resetFilter()
            }
        }
    }

    // Opens the dialog at today's date; Calendar.MONTH is zero-based, so January is passed as 0. A
    // start date replaces the shown range and an end date is appended after a tilde, so picking a
    // start and then an end reads start~end. The time grid's clearSelection is guarded because
    // setupRecyclerViews may not have run yet.
    private fun showDatePicker() {
        val calendar = Calendar.getInstance()
        val year = calendar.get(Calendar.YEAR)
        val month = calendar.get(Calendar.MONTH)
        val day = calendar.get(Calendar.DAY_OF_MONTH)
        val datePickerDialog = DatePickerDialog(activity, object : DatePickerDialog.OnDateSetListener {
            override fun onDateSelected(year: Int, month: Int, dayOfMonth: Int, isStartDate: Boolean) {
                Log.d("time", "year:" + year + "month:" + month + "day:" + dayOfMonth + "isStart" + isStartDate)
                val time = TextUtil.formatDate(year, month, dayOfMonth)
                if (isStartDate) {
                    filterParams[""] = time
                    tv_time_scope.text = time
                } else {
                    filterParams[""] = time
                    tv_time_scope.text = "${tv_time_scope.text}~${time}"
                }

                if (::timeAdapter.isInitialized) timeAdapter.clearSelection()
            }
        }, year, month, day)
        datePickerDialog.show()
    }


    // The listener receives filterParams itself rather than a snapshot, so a later reset empties
    // the same map it was given.
    private fun confirmFilter() {
        screenListener.onFilterChanged(filterParams)
    }

    // Clears the map and both summary texts before the guard below, so the map is emptied even if
    // no data has loaded yet.
    private fun resetFilter() {
        filterParams.clear()
        tv_time_scope.text = ""
        tv_band_select.text = ""
        // The choice lists exist once the screen data has arrived.
        if (!::timeAdapter.isInitialized) return
        timeAdapter.clearSelection()
        typeAdapter.clearSelection()
        stateAdapter.clearSelection()
    }

    // Adds the brand list into brandPh on the back stack only when it is not already added. Both
    // panels then slide together over 350 ms, and ll_hide_root turns visible at the start so it
    // can be seen moving in. With a width of 1080 px, for example, the main panel moves from 0 to
    // -1080 while the brand panel moves from 1080 to 0.
    private fun openBrandPanel() {
        if (!brandListFragment.isAdded) {
            childFragmentManager.beginTransaction()
                .replace(R.id.brandPh, brandListFragment)
                .addToBackStack("brand")
                .commit()
        }
        val hideAnimator = ObjectAnimator.ofFloat(ll_origin_root, "translationX", 0f, -ll_origin_root.width.toFloat())
        val showAnimator = ObjectAnimator.ofFloat(ll_hide_root, "translationX", ll_origin_root.width.toFloat(), 0f)
        val set = AnimatorSet()
        set.interpolator = AccelerateDecelerateInterpolator()
        set.play(hideAnimator).with(showAnimator)
        set.duration = 350
        set.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator) {
            }

            override fun onAnimationEnd(animation: Animator) {
            }

            override fun onAnimationCancel(animation: Animator) {

            }

            override fun onAnimationStart(animation: Animator) {
                ll_hide_root.visibility = View.VISIBLE
            }
        })
        set.start()
        // Set as soon as the slide starts rather than when it ends, so isBrandPanelOpen is already
        // true during the animation.
        brandPanelOpen = true
    }

    // Pops the brand list's back stack entry when it is attached, then runs the opening slide in
    // reverse. ll_hide_root is hidden only once the animation ends, so it stays visible while it
    // moves out.
    fun closeBrandPanel() {
        if (brandListFragment.isAdded) {
            childFragmentManager.popBackStack()
        }
        val hideAnimator = ObjectAnimator.ofFloat(ll_hide_root, "translationX", 0f, ll_origin_root.width.toFloat())
        val showAnimator = ObjectAnimator.ofFloat(ll_origin_root, "translationX", -ll_origin_root.width.toFloat(), 0f)
        val set = AnimatorSet()
        set.play(hideAnimator).with(showAnimator)
        set.duration = 350
        set.interpolator = AccelerateDecelerateInterpolator()
        set.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator) {
            }

            override fun onAnimationEnd(animation: Animator) {
                ll_hide_root.visibility = View.GONE
            }

            override fun onAnimationCancel(animation: Animator) {

            }

            override fun onAnimationStart(animation: Animator) {
            }
        })
        set.start()
        brandPanelOpen = false
    }


    // Receives the collected filter map when confirm is tapped.
    interface ScreenListener {
        fun onFilterChanged(params: HashMap<String, String>)
    }

    // Reports the last open or close request, not how far the slide animation has progressed.
    fun isBrandPanelOpen() = brandPanelOpen

    // Only defers to the base class; nothing held by this fragment is released here.
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
