/*
 * Binds sale report rows that each show a member's total, amount, type, nickname and username.
 * Tapping a row opens OrderListActivity for that member's mid. When the adapter is built with
 * selectable set to true, each row also shows a check image whose selected state mirrors
 * item.isSelect. The selection is therefore kept in the list items and not in the recycled row
 * views.
 */
package deng.com.operation.ui.home

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.ImageView
import deng.com.operation.R
import deng.com.operation.bean.IndexBean
import deng.com.operation.constant.PageNames
import deng.com.operation.constant.ParamKeys
import deng.com.operation.ui.date.BaseRecyclerAdapter
import deng.com.operation.ui.report.OrderListActivity

class SaleReportAdapter(context: Context?, list: List<IndexBean.SaleItem>, private val selectable: Boolean = false) :
    BaseRecyclerAdapter<IndexBean.SaleItem>(context, list) {
    override fun getLayoutId(i: Int): Int {
       return R.layout.item_sale_report
    }

    override fun convert(holder: BaseViewHolder?, item: IndexBean.SaleItem?, position: Int) {
        // selectable is fixed when the adapter is built. With the default false, the check image
        // gets no drawable and no listener here.
        if (selectable) {
            holder!!.setImageResource(R.id.iv_select,R.drawable.selector_list_check)
            val v = holder.findView<ImageView>(R.id.iv_select)
            v.isSelected = item!!.isSelect
            holder.setOnClickListener(R.id.iv_select, object : View.OnClickListener {
                override fun onClick(view: View?) {
                    // A tap flips the view state first and then copies it back to the item. For
                    // example, isSelect false becomes true on both the view and the item.
                    v.isSelected = item.isSelect.not()
                   item?.isSelect=  v.isSelected
                }

            })
        }
        holder?.let { viewHolder ->
            item?.let {
                viewHolder.setText(R.id.tv_user_total, it.total)
                viewHolder.setText(R.id.tv_user_amount, "" + it.amount)
                viewHolder.setText(R.id.tv_user_type, "" + it.type)
                viewHolder.setText(R.id.tv_user_name, "" + it.nickname)
                viewHolder.setText(R.id.tv_user_phone, "" + it.username)

                viewHolder.setOnClickListener(R.id.item_sale_report, object : View.OnClickListener {
                    override fun onClick(v: View?) {
                       var i= Intent(context,OrderListActivity::class.java)
                        // Both extras are stored under ParamKeys names, so the receiving screen
                        // must read them with the same keys.
                        i.putExtra(ParamKeys.mid,it.mid)
                        i.putExtra(ParamKeys.type,PageNames.reportOrderPage)
                        context.startActivity(i)
                    }

                })
            }
        }

    }
}
