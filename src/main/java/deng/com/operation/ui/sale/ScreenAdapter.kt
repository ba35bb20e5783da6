/*
 * Shows filter options as a single-choice list. A tap selects one item, clears the rest, redraws
 * the list and reports the item together with the key given in setSelectListener. clearSelection
 * resets every item without reporting anything.
 */
package deng.com.operation.ui.sale

import android.content.Context
import android.widget.TextView
import deng.com.operation.R
import deng.com.operation.bean.ScreenBean
import deng.com.operation.ui.date.BaseRecyclerAdapter

class ScreenAdapter(context: Context?, list: MutableList<ScreenBean.ChooseItem>?) : BaseRecyclerAdapter<ScreenBean.ChooseItem>(context,list){
    /**
     * lateinit, so a tap before setSelectListener throws.
     */
    lateinit var listener:OnScreenSelectListener
    /**
     * Empty until setSelectListener is called, then passed back unchanged so one listener can tell
     * several adapters apart.
     */
    var key: String = ""
        private set

    override fun convert(
        holder: BaseViewHolder?,
        item: ScreenBean.ChooseItem?,
        position: Int
    ) {
        holder!!.setText(R.id.screenName, item!!.name)
        when (item.isSelect) {
            0 -> holder.findView<TextView>(R.id.screenName).isSelected=false
            1 -> holder.findView<TextView>(R.id.screenName).isSelected=true
        }
        holder.setOnClickListener(R.id.screenName){
            // Walks every item so that exactly one row ends up with isSelect 1.
            for (index in items.indices) {
                if (position == index) {
                    item.isSelect = 1
                } else {
                    items[index]!!.isSelect = 0
                }
            }
            notifyDataSetChanged()
            listener.onItemSelected(item, key)
        }
    }

    override fun getLayoutId(viewType: Int): Int {
        return R.layout.item_screen
    }

    fun setSelectListener(select: OnScreenSelectListener, key: String) {
        listener = select
        this.key = key
    }

    /**
     * Does not call the listener.
     */
    fun clearSelection() {
        for (chooseItem in items) {
            chooseItem.isSelect = 0
        }
        notifyDataSetChanged()
    }

    fun interface OnScreenSelectListener {
        fun onItemSelected(chooseItem: ScreenBean.ChooseItem, key: String)
    }
}
