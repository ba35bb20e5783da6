/*
 * Shows one order's details: a header of base order fields above an XRecyclerView of its goods.
 * initView reads the order id and type from the intent and picks the endpoint. setupGoodsList then
 * builds the list and the header and starts the first request. loadData fetches the order through
 * ApiClient. A response with code 0 fills the header and hands the goods to the adapter. Every
 * outcome hides the loading view and ends the refresh state, and pull-to-refresh runs the same
 * request again.
 */
package deng.com.operation.ui.report

import android.support.v7.widget.LinearLayoutManager
import android.view.View
import android.widget.TextView
import com.jcodecraeer.xrecyclerview.XRecyclerView
import deng.com.operation.R
import deng.com.operation.api.ApiClient
import deng.com.operation.api.ResultCallback
import deng.com.operation.base.BaseActivity
import deng.com.operation.bean.OrderInfo
import deng.com.operation.constant.PageNames
import deng.com.operation.constant.ParamKeys
import deng.com.operation.util.crypto.inflateLayout
import deng.com.operation.util.crypto.showRefreshTimeVisible
import kotlinx.android.synthetic.main.activity_order_info.*

/**
 * 描述：订单详情
 */
class OrderInfoActivity : BaseActivity() {
    // Created in setupGoodsList over goodsList, so it is null until initView has run;
    // bindOrderData depends on that order.
    private var adapter: GoodsAdapter? = null
    private val goodsList = ArrayList<OrderInfo.GoodsItem>()
    private var orderId = ""
    private var type = ""
    private var url = ""

    // These header views are assigned by bindHeaderViews before loadData is first called, so
    // bindOrderData can write to them.
    private lateinit var tvOrderNum: TextView
    private lateinit var tvMoney: TextView
    private lateinit var tvConsignee: TextView
    private lateinit var tvReceiveAddress: TextView
    private lateinit var tvCreateTime: TextView
    private lateinit var tvPhone: TextView
    private lateinit var tvState: TextView

    override fun getLayoutId(): Int {
        return R.layout.activity_order_info
    }

    override fun initView() {
        titleText.text = "订单详情"
        orderId = intent.getStringExtra(ParamKeys.orderId)
        type = intent.getStringExtra(ParamKeys.type)
        // For example, a type equal to PageNames.reportOrderPage gives "report/orderinfos", and
        // any other value gives "clerk/orderinfos".
        url = if (type == PageNames.reportOrderPage) "report/orderinfos" else "clerk/orderinfos"
        setupGoodsList()
    }

    private fun setupGoodsList() {
        goodsRv.showRefreshTimeVisible()
        goodsRv.layoutManager = LinearLayoutManager(this)
        adapter = GoodsAdapter(this, goodsList)
        // The header is inflated against ll_order_info and added to goodsRv before the adapter is
        // set. Its views are bound right away so that later responses can fill them.
        val headView = ll_order_info.inflateLayout(R.layout.include_order_info_header)
        goodsRv.addHeaderView(headView)
        bindHeaderViews(headView)
        goodsRv.adapter = adapter
        loading.visibility = View.VISIBLE
        loadData()
    }

    private fun bindHeaderViews(headView: View) {
        tvOrderNum = headView.findViewById(R.id.tv_order_num)
        tvMoney = headView.findViewById(R.id.tv_money)
        tvConsignee = headView.findViewById(R.id.tv_consignee)
        tvReceiveAddress = headView.findViewById(R.id.tv_receive_address)
        tvCreateTime = headView.findViewById(R.id.tv_create_time)
        tvPhone = headView.findViewById(R.id.tv_phone)
        tvState = headView.findViewById(R.id.tv_state)
    }

    private fun loadData() {
        ApiClient.instance.fetchOrderInfo(url, orderId, object : ResultCallback<OrderInfo> {
            override fun onFailure(e: Throwable) {
                loading.visibility = View.GONE
                showToast("网络不给力!")
                goodsRv.refreshComplete()
            }

            override fun onSuccess(t: OrderInfo) {
                loading.visibility = View.GONE
                // A non-zero code shows the server message and leaves the header and the goods
                // list as they were.
                if (t.code == 0) bindOrderData(t.data) else showToast(t.message)
                goodsRv.refreshComplete()
            }

        })
    }

    private fun bindOrderData(orderData: OrderInfo.OrderData) {
        // With a null base the header keeps its previous text, and only the goods list is passed
        // to the adapter.
        if (orderData.base != null) {
            tvOrderNum.text = "订单编号：${orderData.base.oid}"
            tvMoney.text = "￥${orderData.base.money}"
            tvConsignee.text = "收货人：${orderData.base.consignee}"
            tvState.text = "状态：${orderData.base.state}"
            tvOrderNum.text = "订单编号：${orderData.base.oid}"
            tvReceiveAddress.text = "收货地址：${orderData.base.address}"
            tvCreateTime.text = "提交时间：${orderData.base.time}"
            tvPhone.text = "联系电话：${orderData.base.phone}"
        }

        adapter!!.addItems(orderData.list, true)
    }

    override fun initData() {
        // Load-more is off because one request returns the whole order; onRefresh() reruns loadData
        // and onLoadMore() does nothing.
        goodsRv.setLoadingMoreEnabled(false)
        goodsRv.setLoadingListener(object : XRecyclerView.LoadingListener {
            override fun onLoadMore() {
            }

            override fun onRefresh() {
                loadData()
            }

        })
    }
}
