/*
 * Shows one member's details, fetched by the id passed in the launch intent. initView reads the
 * mid and pageType extras and picks the endpoint. loadMerchantInfo shows the spinner and calls
 * ApiClient. Both callbacks hide the spinner again; only a zero code leads to bindInfo filling the
 * labels. For merchants, the order-list row opens OrderListActivity for the same id.
 */
package deng.com.operation.ui.me.dealer

import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.jcodecraeer.xrecyclerview.progressindicator.AVLoadingIndicatorView

import deng.com.operation.R
import deng.com.operation.api.ApiClient
import deng.com.operation.api.ResultCallback
import deng.com.operation.base.BaseActivity
import deng.com.operation.bean.MerchantInfoBean
import deng.com.operation.constant.PageNames
import deng.com.operation.constant.ParamKeys
import deng.com.operation.ui.report.OrderListActivity
import deng.com.operation.util.crypto.TextUtil

class MerchantInfoActivity : BaseActivity(), View.OnClickListener {

    override fun getLayoutId(): Int
        = R.layout.activity_merchat_info

    override fun initView() {
        findViewById<TextView>(R.id.titleText).text = "会员详情"
        merchantId = intent.getStringExtra(ParamKeys.mid)
        pageType = intent.getStringExtra(ParamKeys.pageType)
        // Only presence matters: getStringExtra gives null when the extra is absent, so even an
        // empty pageType extra selects the consumer endpoint.
        if (pageType != null) {
            apiPath = "consumer/info"
            // Hides the order-list row for consumers, so the click handler set in initData is
            // reached only in merchant mode.
            findViewById<LinearLayout>(R.id.ll_check_sale).visibility = View.GONE
        } else {
            apiPath = "merchant/info"
            findViewById<LinearLayout>(R.id.ll_check_sale).visibility = View.VISIBLE
        }
        // Must run after apiPath, merchantId and pageType are set, because the request reads all
        // three.
        loadMerchantInfo()
    }

    private var merchantId: String = ""
    private var apiPath: String = ""
    /**
     * Only null or non-null is tested here; the value itself is just forwarded with the request.
     */
    private var pageType: String? = ""

    // Shows the loading indicator and requests the member details
    private fun loadMerchantInfo() {
        findViewById<AVLoadingIndicatorView>(R.id.loading).visibility = View.VISIBLE
        ApiClient.instance.fetchMerchantInfo(apiPath, merchantId, pageType, object : ResultCallback<MerchantInfoBean> {
            override fun onSuccess(data: MerchantInfoBean) {
                findViewById<AVLoadingIndicatorView>(R.id.loading).visibility = View.GONE
                // A non-zero code is treated as a server-side refusal and its message is shown
                // instead of any details.
                if (data.code == 0) {
                    bindInfo(data.data)
                } else {
                    showToast(data.message)
                }
            }

            override fun onFailure(throwable: Throwable) {
                // The spinner is hidden on failure too, so it never stays visible after the
                // request ends.
                findViewById<AVLoadingIndicatorView>(R.id.loading).visibility = View.GONE
                showToast("网络不给力!")
            }

        })
    }

    private fun bindInfo(info: MerchantInfoBean.MerchantInfo) {
        findViewById<TextView>(R.id.tv_account).text = "会员账号：${info.username}"
        findViewById<TextView>(R.id.tv_state).text = "状态：${info.state}"
        findViewById<TextView>(R.id.tv_name).text = "会员姓名：${info.nickname}"
        findViewById<TextView>(R.id.tv_type).text = "会员组：${info.type}"
        findViewById<TextView>(R.id.merchant_id).text = "编号：${info.mid}"
        // Uses the same pageType test as initView, so this view shows the last login time for
        // consumers and the authorised areas for merchants.
        if (pageType != null) {
            findViewById<TextView>(R.id.auth_area).text = "最后登录时间：${info.lastlogintime}"
        } else {
            // Passes addresslist to TextUtil.join with ">" as the separator to form one line of
            // authorised areas.
            findViewById<TextView>(R.id.auth_area).text = "授权地址：${TextUtil.join(info.addresslist, ">")}"
        }
        findViewById<TextView>(R.id.tv_contact).text = "联系人：${info.linkman}"
        findViewById<TextView>(R.id.tv_phone).text = "联系电话：${info.phone}"
        findViewById<TextView>(R.id.tv_address).text = "联系地址：${info.address}"

    }

    override fun initData() {
        findViewById<LinearLayout>(R.id.ll_check_sale).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ll_check_sale -> {
                val intent = Intent(this, OrderListActivity::class.java)
                // Reuses the id this screen was opened with, and tags the request with the report
                // order page type.
                intent.putExtra(ParamKeys.mid, merchantId)
                intent.putExtra(ParamKeys.type, PageNames.reportOrderPage)
                startActivity(intent)
            }
        }
    }
}
