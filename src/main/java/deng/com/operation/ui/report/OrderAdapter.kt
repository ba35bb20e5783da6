/*
 * Binds OrderBean.OrderItem entries to item_order rows for the report screens. When selectable is
 * true, each row shows a check icon. The icon's selected state mirrors the item's isSelect flag
 * and writes changes back to it, so the selection is stored on the list items themselves. Tapping
 * a row opens OrderInfoActivity with the order id and the type given to the constructor.
 */
package deng.com.operation.ui.report

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.ImageView
import deng.com.operation.R
import deng.com.operation.bean.OrderBean
import deng.com.operation.constant.ParamKeys
import deng.com.operation.ui.date.BaseRecyclerAdapter

/**
 * 描述：报单相关订单适配器
 */
class OrderAdapter(context: Context?, list: MutableList<OrderBean.OrderItem>?, val type: String, private val selectable: Boolean)
    : BaseRecyclerAdapter<OrderBean.OrderItem>(context, list) {

    override fun getLayoutId(viewType: Int): Int {
        return R.layout.item_order
    }

    override fun convert(holder: BaseViewHolder?, t: OrderBean.OrderItem?, position: Int) {
        if (selectable) {
            holder?.setImageResource(R.id.iv_select, R.drawable.selector_list_check)
            val iv_select = holder?.findView<ImageView>(R.id.iv_select)
            iv_select!!.isSelected = t!!.isSelect
            holder?.setOnClickListener(R.id.iv_select, View.OnClickListener {
                // The tap toggles from the item's current flag and then copies the view state
                // back, so a row bound again later shows the same selection.
                iv_select.isSelected = !t.isSelect
                t.isSelect = iv_select.isSelected
            })
        }
        if (holder == null || t == null) return
        holder.setText(R.id.tv_order_num, "订单编号：${t.oid}")
        holder.setText(R.id.tv_money, "￥${t.money}")
        holder.setText(R.id.tv_state, "状态：${t.state}")
        holder.setText(R.id.tv_consignee, "收货人：${t.consignee}")
        holder.setText(R.id.tv_receive_address, "收货地址：${t.address}")
        holder.setText(R.id.tv_create_time, "下单时间：${t.time}")
        // type is forwarded unchanged, and OrderInfoActivity compares it with
        // PageNames.reportOrderPage to choose its endpoint.
        holder.setOnClickListener(R.id.ll_item_order, View.OnClickListener {
            val orderInfoIntent = Intent(context, OrderInfoActivity::class.java)
            orderInfoIntent.putExtra(ParamKeys.orderId, t.oid)
            orderInfoIntent.putExtra(ParamKeys.type, type)//判断是服务中心还是报单中心的人进的订单详情
            context.startActivity(orderInfoIntent)
        })
    }
}
