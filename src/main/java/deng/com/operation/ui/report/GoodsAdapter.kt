/*
 * Binds each OrderInfo.GoodsItem to an item_goods row, writing price, activity, quantity, spec,
 * model and name as labelled text for the goods list on the order-detail screen.
 */
package deng.com.operation.ui.report

import android.content.Context
import deng.com.operation.R
import deng.com.operation.bean.OrderInfo
import deng.com.operation.ui.date.BaseRecyclerAdapter

/**
 * 描述：商品列表适配器
 */
class GoodsAdapter(context: Context?, list: MutableList<OrderInfo.GoodsItem>?)
    : BaseRecyclerAdapter<OrderInfo.GoodsItem>(context, list) {

    override fun getLayoutId(viewType: Int): Int {
        return R.layout.item_goods
    }

    override fun convert(holder: BaseViewHolder?, t: OrderInfo.GoodsItem?, position: Int) {
        // A null holder or item leaves the row unbound instead of writing placeholder text.
        if (holder == null || t == null) return
        holder.setText(R.id.goodsPrice, "￥${t.price}")
        holder.setText(R.id.goodsJoin, "活动：${t.act}")
        holder.setText(R.id.goodsNum, "数量：${t.num}")
        holder.setText(R.id.goodsBus, "规格：${t.type}")
        holder.setText(R.id.goodsSku, "型号：${t.sku}")
        holder.setText(R.id.goodsName, "商品名称：${t.name}")
    }
}
