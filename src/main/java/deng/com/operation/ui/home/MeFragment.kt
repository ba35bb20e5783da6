/*
 * Shows the signed-in member's username and nickname on the account tab and sends its menu rows to
 * the profile, dealer, distributor, consumer and settings screens. initView registers the fragment
 * with RxBus and starts the first member fetch. Any later bus event carrying
 * ParamKeys.memberInfoChanged fetches again, and onDestroy ends the registration. Each fetch hides
 * the loading overlay when it finishes. It then fills the two labels, opens login for one specific
 * error code, or shows a toast.
 */
package deng.com.operation.ui.home

import android.content.Intent
import android.view.View
import com.threshold.rxbus2.RxBus
import com.threshold.rxbus2.annotation.RxSubscribe
import deng.com.operation.R
import deng.com.operation.api.ApiClient
import deng.com.operation.api.ResultCallback
import deng.com.operation.base.BaseFragment
import deng.com.operation.bean.MemberInfo
import deng.com.operation.constant.ParamKeys
import deng.com.operation.ui.date.Navigator
import deng.com.operation.ui.me.consumer.ConsumerActivity
import deng.com.operation.ui.me.dealer.DealerIndexActivity
import deng.com.operation.ui.me.distributor.DistributorActivity
import kotlinx.android.synthetic.main.fragment_me.*

/**
 * 账户
 */
class MeFragment : BaseFragment(), View.OnClickListener {
    override fun getLayoutId(): Int = R.layout.fragment_me

    override fun initView() {
        // The fragment registers here and unregisters only in onDestroy, not onDestroyView, so bus
        // events can still start fetches after the views are gone. The view check in each callback
        // covers that case.
        RxBus.getInstance().register(this)
        backImg.visibility = View.GONE
        titleText.text = ""
        rightText.text = ""
        rightText.visibility = View.VISIBLE
        // The overlay stays visible until one of the two callbacks in loadUserInfo hides it.
        loading_frag.visibility = View.VISIBLE
        loadUserInfo()
    }

    override fun onDestroy() {
        super.onDestroy()
        RxBus.getInstance().unregister(this)
    }

    @RxSubscribe
    private fun receiveChange(code: Int) {
        // Every other integer code posted on the bus is ignored here.
        if (code == ParamKeys.memberInfoChanged) {
            loadUserInfo()
        }
    }

    private fun loadUserInfo() {
        ApiClient.instance.fetchMemberInfo(object : ResultCallback<MemberInfo> {
            override fun onSuccess(info: MemberInfo) {
                // An answer that comes after the view is gone has nothing left to show.
                if (view == null) return
                loading_frag.visibility = View.GONE
                // Only code 0 fills the labels. The code 2000003 sends the user to login rather
                // than showing the server message, and any other code shows that message as a
                // toast.
                if (info.code == 0) {
                    usePhone.text = info.data.username
                    nickName.text = info.data.nickname

                } else if (info.code == 2000003) {
                    Navigator.startLogin(activity)
                } else {
                    showToast(info.message)
                }
            }

            override fun onFailure(e: Throwable) {
                if (view == null) return
                loading_frag.visibility = View.GONE
                showToast("")
            }
        })
    }

    override fun initData() {
        // One listener serves all six views, and onClick picks the action by view id.
        rightText.setOnClickListener(this)
        dealerMenu.setOnClickListener(this)
        distributorMenu.setOnClickListener(this)
        consumerMenu.setOnClickListener(this)
        withdrawMenu.setOnClickListener(this)
        ll_user_set.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        // Each of the six ids registered in initData has its own branch here.
        when (v!!.id) {
            R.id.rightText -> {
                Navigator.startUserInfo(activity)
            }
            R.id.dealerMenu -> {
                startActivity(Intent(activity, DealerIndexActivity::class.java))
            }
            R.id.distributorMenu -> {
                startActivity(Intent(activity, DistributorActivity::class.java))

            }
            R.id.consumerMenu -> {
                startActivity(Intent(activity, ConsumerActivity::class.java))

            }
            R.id.withdrawMenu -> {
                showToast("")

            }
            R.id.ll_user_set -> {
                Navigator.startSettings(activity)
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }

}
