/*
 * A RecyclerView adapter in which each item is a path of area names. Every row uses item_area and
 * shows the names joined by " > " in tv_area; for example, ["A", "B"] is shown as "A > B".
 */
package deng.com.operation.ui.home

import android.content.Context
import deng.com.operation.R
import deng.com.operation.ui.date.BaseRecyclerAdapter
import deng.com.operation.util.crypto.TextUtil

class AreaAdapter(context: Context?, list: MutableList<MutableList<String>>?) : BaseRecyclerAdapter<MutableList<String>>(context, list) {

    override fun convert(holder: BaseViewHolder?, item: MutableList<String>, position: Int) {
        bindArea(holder, item, position)
    }

    protected fun bindArea(holder: BaseViewHolder?, list: MutableList<String>, position: Int) {
        // The holder is dereferenced with !!, so a null holder from the base adapter throws.
        holder!!.setText(R.id.tv_area, TextUtil.join(list, " > "))
    }

    override fun getLayoutId(position: Int): Int {
        return R.layout.item_area
    }

}
