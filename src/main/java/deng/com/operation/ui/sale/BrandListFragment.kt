/*
 * Shows brands grouped under keys as one scrolling list with a letter side bar for jumping between
 * groups. newInstance packs the groups into the arguments, onCreate reads them back, and initView
 * flattens them into rows for BrandAdapter. initData wires the back icon and the side bar, whose
 * letter callback reads bandAdapter, so initView must have run first. Brand taps and back presses
 * go out through OnBrandListener, which must be set with setOnBrandListener beforehand.
 */
package deng.com.operation.ui.sale

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.widget.ImageView
import android.widget.TextView
import deng.com.operation.R
import deng.com.operation.base.BaseFragment
import deng.com.operation.bean.ScreenBean
import deng.com.operation.constant.ParamKeys
import deng.com.operation.widget.SideBar

class BrandListFragment : BaseFragment() {
    /**
     * Replaced in onCreate by the groups from the arguments.
     */
    private var chooseItems: ArrayList<ScreenBean.ChooseItem> = ArrayList()
    /**
     * Flat row list in which each group contributes a header item carrying only a name, followed
     * by its brands.
     */
    private val brandItems: ArrayList<ScreenBean.BrandItem> = ArrayList()
    private lateinit var bandAdapter: BrandAdapter
    private lateinit var onBrandListener: OnBrandListener

    companion object {
        fun newInstance(brandList: ArrayList<ScreenBean.ChooseItem>):BrandListFragment{
            val fragment = BrandListFragment()
            val bundle = Bundle()
            bundle.putParcelableArrayList(ParamKeys.band,brandList)
            fragment.arguments=bundle
            return fragment
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The arguments must be present, so the fragment has to be built through newInstance.
        chooseItems = arguments!!.getParcelableArrayList<ScreenBean.ChooseItem>(ParamKeys.band)
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_brand_list
    }

    override fun initView() {
        // For example, groups A [Audi, Acura] and B [BMW] become the rows A, Audi, Acura, B, BMW.
        for (chooseItem in chooseItems) {
            // header row named after the group key, followed by the group's brands
            val brandItem = ScreenBean.BrandItem()
            brandItem.name = chooseItem.key
            brandItems.add(brandItem)
            brandItems.addAll(chooseItem.list)
        }
        requireView().findViewById<RecyclerView>(R.id.bandRv).layoutManager = LinearLayoutManager(
                activity)
        bandAdapter = BrandAdapter(activity, brandItems)
        bandAdapter.setClickListener { this@BrandListFragment.notifyBrandSelected(it) }
        requireView().findViewById<RecyclerView>(R.id.bandRv).adapter = bandAdapter
    }

    override fun initData() {
        requireView().findViewById<ImageView>(R.id.brandBack).setOnClickListener{onBrandListener?.onBack()}
        // Leaves the letter popup's background translucent, at 68 of 255 alpha.
        requireView().findViewById<TextView>(R.id.slide_text).background.alpha = 0x44
        requireView().findViewById<SideBar>(R.id.slide_brand).setTextView(requireView().findViewById(
                R.id.slide_text))
        requireView().findViewById<SideBar>(R.id.slide_brand).setOnTouchingLetterChangedListener(
                object : SideBar.OnLetterChangedListener {
                    override fun onLetterChanged(s: String) {
                        // Only the first character of the touched letter is looked up, and -1
                        // means no row matches, so the list stays put.
                        val position = bandAdapter.getPositionForLetter(s[0])
                        if (position != -1) {
                            requireView().findViewById<RecyclerView>(R.id.bandRv).smoothScrollToPosition(
                                    position)
                        }
                    }
                })
    }

    private fun notifyBrandSelected(brandItem: ScreenBean.BrandItem) {
        // onBrandListener is lateinit, so a tap before setOnBrandListener throws.
        onBrandListener.onBrandSelected(brandItem)
    }

    fun setOnBrandListener(onBrandListener: OnBrandListener) {
        this.onBrandListener = onBrandListener
    }

    interface OnBrandListener {
        fun onBrandSelected(brandItem: ScreenBean.BrandItem)
        fun onBack()
    }
}
