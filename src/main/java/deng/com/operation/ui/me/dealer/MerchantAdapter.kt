/*
 * Binds each member record into an item_merchant row through BaseRecyclerAdapter's convert hook.
 * When showCheck is true, the row's selection icon mirrors the record's isSelect flag and toggles
 * it, so the flags on the list items hold the selection. Tapping the row opens
 * MerchantInfoActivity with the record's mid and no pageType extra, so that screen loads it as a
 * merchant.
 */
package deng.com.operation.ui.me.dealer

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.ImageView

import deng.com.operation.R
import deng.com.operation.bean.MerchantBean.MerChantData
import deng.com.operation.constant.ParamKeys
import deng.com.operation.ui.date.BaseRecyclerAdapter

class MerchantAdapter(context: Context, list: MutableList<MerChantData>, private val showCheck: Boolean) : BaseRecyclerAdapter<MerChantData>(context, list) {
    override fun getLayoutId(viewType: Int): Int {
        return R.layout.item_merchant
    }

    override fun convert(holder: BaseViewHolder?, data: MerChantData?, position: Int) {
        if (showCheck) {
            holder?.setImageResource(R.id.iv_select, R.drawable.selector_list_check)
            val ivSelect = holder?.findView<ImageView>(R.id.iv_select)
            // The icon state is reset from the data on every bind, so a reused row view never
            // keeps another record's selection.
            ivSelect!!.isSelected = data!!.isSelect
            holder?.setOnClickListener(R.id.iv_select, View.OnClickListener {
                // Flips the view first and then copies it back, e.g. isSelect false → tap → icon
                // selected → isSelect true, so a later rebind shows the same state.
                ivSelect.isSelected = !data.isSelect
                data.isSelect = ivSelect.isSelected
            })
        }
        if (holder != null && data != null) {
            holder.setText(R.id.tv_type, "会员组：${data.type}")
            holder.setText(R.id.tv_state, "状态：${data.state}")
            holder.setText(R.id.tv_nickName, "会员名称：${data.nickname}")
            holder.setText(R.id.tv_account, "会员账号：${data.username}")
            holder.setText(R.id.tv_last_login, "最后登录时间：${data.lastlogintime}")
            holder.setOnClickListener(R.id.ll_merchant, View.OnClickListener {
                val intent = Intent(context, MerchantInfoActivity::class.java)
                intent.putExtra(ParamKeys.mid, data.mid)
                context.startActivity(intent)
            })
        }
    }

}
