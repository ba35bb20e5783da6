/*
 * The main screen, with three tabs: home, sale and me. Their fragments are created once in
 * setupFragments, and after that they are only shown or hidden inside contentFrame, never
 * replaced. initView registers the activity on RxBus, hides the title and shows the home tab, and
 * initData wires the tab clicks to addSubContent. On the sale tab, back first goes to its drawer;
 * otherwise two presses within 1.5 s are needed to exit. A logout or forceUpdate string posted on
 * the bus finishes the activity.
 */
package deng.com.operation.ui.home

import android.support.v4.app.Fragment
import android.view.View
import android.widget.LinearLayout
import com.threshold.rxbus2.annotation.RxSubscribe
import com.threshold.rxbus2.RxBus
import deng.com.operation.R
import deng.com.operation.base.BaseActivity
import deng.com.operation.constant.ParamKeys

class MainActivity : BaseActivity(), View.OnClickListener {
    override fun getLayoutId(): Int = R.layout.activity_main

    override fun initView() {
        // This RxBus call is paired with the one in onDestroy; keep the two in step.
        RxBus.getInstance().register(this)
        hideTitle()
        setupFragments()
    }

    override fun onDestroy() {
        super.onDestroy()
        RxBus.getInstance().unregister(this)
    }

    private fun setupFragments() {

        val homeFragment = HomeFragment()
        // Kept in a field so onBackPressed can ask whether its drawer is open.
        saleFragment = SaleFragment()
        val meFragment = MeFragment()
        fragments.add(homeFragment)
        fragments.add(saleFragment!!)
        fragments.add(meFragment)
        // At this point currentIndex is 0, so current and target are the same fragment and the
        // else branch adds it.
        addSubContent(0)
    }

    override fun initData() {
        findViewById<LinearLayout>(R.id.tabHome).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.tabSale).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.tabMe).setOnClickListener(this)
    }

    override fun onClick(view: View?) {
        when (view!!.id) {
            R.id.tabHome -> addSubContent(0)
            R.id.tabSale -> addSubContent(1)
            R.id.tabMe -> addSubContent(2)
        }
    }

    private fun addSubContent(index: Int) {
        resetTabs()
        when (index) {
            0 -> findViewById<LinearLayout>(R.id.tabHome).isSelected = true
            1 -> findViewById<LinearLayout>(R.id.tabSale).isSelected = true
            2 -> findViewById<LinearLayout>(R.id.tabMe).isSelected = true
        }
        val ft = supportFragmentManager.beginTransaction()
        // currentIndex still holds the previous tab here; it is updated only after the transaction
        // runs.
        val current = fragments[currentIndex]
        val target = fragments[index]
        // Example: the first switch from 0 to 2 hides home and adds me; a later switch from 2 to 0
        // hides me and shows home, which is already added.
        if (current !== target) if (!target.isAdded) ft.hide(current).add(R.id.contentFrame, target) else ft.hide(current).show(target) else {
            if (target.isAdded) {
                ft.show(target)
            } else {
                ft.add(R.id.contentFrame, target).show(target)
            }
        }
        // commitAllowingStateLoss does not throw if state has already been saved.
        // executePendingTransactions applies the change at once, so isAdded is correct on the next
        // tab tap.
        ft.commitAllowingStateLoss()
        supportFragmentManager.executePendingTransactions()
        currentIndex = index
    }

    private fun resetTabs() {
        findViewById<LinearLayout>(R.id.tabHome).isSelected = false
        findViewById<LinearLayout>(R.id.tabSale).isSelected = false
        findViewById<LinearLayout>(R.id.tabMe).isSelected = false
    }

    /**
     * Starts at 0 to match the home fragment that setupFragments shows first.
     */
    private var currentIndex = 0
    private var fragments: ArrayList<Fragment> = ArrayList()

    private var saleFragment: SaleFragment? = null

    /**
     * Starting at 0 means the first back press always exceeds 1500 ms since the last one, so it
     * shows the toast.
     */
    private var lastBackPressTime: Long = 0L

    override fun onBackPressed() {
        if (currentIndex == 1) {
            val fragment = saleFragment
            if (fragment != null && fragment.isDrawerOpen()) {
                // The back press closes the drawer and goes no further.
                fragment.handleBack(); return
            }
        }
        exitApp()
    }

    private fun exitApp() {
        // Example: a press at 10000 ms shows the toast; a press at 11000 ms is within 1500 ms and
        // exits; a press at 12000 ms would show the toast again and restart the window.
        if (System.currentTimeMillis() - lastBackPressTime > 1500) {
            showToast("再按一次退出")
            lastBackPressTime = System.currentTimeMillis()
        } else super.onBackPressed()
    }

    /**
     * Called through the RxBus registration made in initView, for each String posted while the
     * activity is registered.
     */
    @RxSubscribe
    private fun receiveMsg(s: String) {
        if (s == ParamKeys.logout || s == ParamKeys.forceUpdate) finish()
    }

}
