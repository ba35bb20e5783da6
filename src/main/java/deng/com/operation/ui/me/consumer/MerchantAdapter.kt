/*
 * Binds MerchantData items into item_merchant rows. In selectable mode, each row's check image
 * mirrors data.isSelect and toggles it; ConsumerActivity reads that flag for select-all and
 * export. Tapping a row opens MerchantInfoActivity with the item's mid and this adapter's
 * pageType.
 */
package deng.com.operation.ui.me.consumer

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.ImageView

import deng.com.operation.R
import deng.com.operation.bean.MerchantBean
import deng.com.operation.constant.ParamKeys
import deng.com.operation.ui.date.BaseRecyclerAdapter
import deng.com.operation.ui.me.dealer.MerchantInfoActivity

class MerchantAdapter(context: Context?, list: List<MerchantBean.MerChantData>?, private val pageType: String,
                      private val selectable: Boolean) : BaseRecyclerAdapter<MerchantBean.MerChantData>(context, list) {

    override fun convert(holder: BaseRecyclerAdapter<MerchantBean.MerChantData>.BaseViewHolder?,
                         data: MerchantBean.MerChantData?, i: Int) {
        // In selectable mode the holder and data must be non-null, because they are unwrapped with
        // !! here.
        if (this.selectable) {
            holder?.setImageResource(R.id.iv_select, R.drawable.selector_list_check)
            val view = holder?.findView<ImageView>(R.id.iv_select)
            view!!.isSelected = data!!.isSelect
            // The tap flips the view first and then copies its state back: isSelect false becomes
            // a selected view, and isSelect becomes true.
            holder?.setOnClickListener(R.id.iv_select, View.OnClickListener {
                view.isSelected = !data.isSelect
                data.isSelect = view.isSelected
            })
        }
        if (holder != null && data != null) {
            holder.setText(R.id.tv_type, "会员组：" + data.type)
            holder.setText(R.id.tv_state, "状态：" + data.state)
            holder.setText(R.id.tv_nickName, "会员名称：" + data.nickname)
            holder.setText(R.id.tv_account, "会员账号：" + data.username)
            holder.setText(R.id.tv_last_login, "最后登录时间：" + data.lastlogintime)
            // Uses the pageType given at construction, not a value from the data item.
            holder.setOnClickListener(R.id.ll_merchant, View.OnClickListener {
                val intent = Intent(this.context, MerchantInfoActivity::class.java)
                intent.putExtra(ParamKeys.mid, data.mid)
                intent.putExtra(ParamKeys.pageType, this.pageType)
                this.context.startActivity(intent)
            })
        }
    }

    override fun getLayoutId(i: Int): Int {
        return R.layout.item_merchant
    }
}
