/*
 * Binds each ClerkData item into the item_clerk row, filling its text fields from the item. When
 * the adapter is built with selectable set, it also adds a check icon whose state is kept in the
 * item's isSelect field, with 1 for selected and 0 for not. Tapping the row's ll_merchant area
 * opens DistributorSecondActivity with the whole item passed under ParamKeys.data.
 */
package deng.com.operation.ui.me.distributor

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.ImageView

import deng.com.operation.R
import deng.com.operation.bean.ClerkBean
import deng.com.operation.constant.ParamKeys
import deng.com.operation.ui.date.BaseRecyclerAdapter

class ClerkAdapter(context: Context?, list: List<ClerkBean.ClerkData>?, private val selectable: Boolean) : BaseRecyclerAdapter<ClerkBean.ClerkData>(context, list) {
    override fun getLayoutId(i: Int): Int {
        return R.layout.item_clerk
    }

    override fun convert(viewHolder: BaseViewHolder?, data: ClerkBean.ClerkData?, i: Int) {
        if (selectable) {
            viewHolder?.setImageResource(R.id.iv_select, R.drawable.selector_list_check)
            val selectView = viewHolder?.findView<ImageView>(R.id.iv_select)
            // The icon's state is copied from the item on every bind, so a recycled row shows its
            // current item's selection rather than the previous one's.
            selectView?.isSelected = data?.isSelect == 1
            viewHolder?.setOnClickListener(R.id.iv_select, object : View.OnClickListener {
                override fun onClick(view: View) {
                    // The tap decides by reading the stored value: isSelect 0 makes the icon
                    // selected and stores 1, and 1 makes it unselected and stores 0. Any other
                    // value is reset to 0, and a null item leaves the icon unselected.
                    selectView?.isSelected = data?.isSelect == 0
                    if (selectView!!.isSelected) {
                        data?.isSelect= 1
                    }else{
                        data?.isSelect= 0
                    }
                }
            })
        }
        // String templates render a missing item or field as the text null.
        viewHolder?.setText(R.id.tv_distributor_Type,"${data?.type}")
        viewHolder?.setText(R.id.tv_state,"${data?.state}")
        viewHolder?.setText(R.id.tv_distributor_name,"${data?.nickname}")
        viewHolder?.setText(R.id.tv_username,"${data?.username}")
        viewHolder?.setText(R.id.tv_last_login,"最后登录时间："+data?.lastlogintime)
        viewHolder?.setText(R.id.tv_clerkNo,data?.allclerk)
        viewHolder?.setText(R.id.tv_clerkMoney,"${data?.money}")
        viewHolder?.setText(R.id.tv_orderNo,"下单分销商数量："+data?.salesclerk)
        viewHolder?.setOnClickListener(R.id.ll_merchant, object : View.OnClickListener {
            override fun onClick(view: View) {
                val intent = Intent(context, DistributorSecondActivity::class.java)
                intent.putExtra(ParamKeys.data, data)
                context.startActivity(intent)
            }
        })
    }

}
