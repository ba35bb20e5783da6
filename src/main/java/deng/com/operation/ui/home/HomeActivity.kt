/*
 * An activity that only supplies the activity_home layout; its view and data setup steps do
 * nothing.
 */
package deng.com.operation.ui.home

import deng.com.operation.R
import deng.com.operation.base.BaseActivity

class HomeActivity : BaseActivity() {
    override fun getLayoutId(): Int = R.layout.activity_home

    override fun initView() {
    }

    override fun initData() {
    }

}
