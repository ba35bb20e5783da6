/*
 * Renders ChooseItems as single-choice rows in which the last row works as a reset. Tapping an
 * ordinary row sets its isSelect to 1 and every other item's to 0, redraws the list and reports
 * the tapped item. Tapping the last row sets every isSelect to 0, redraws the list and reports
 * that last item. Callers see each choice only through the function given to
 * setOnItemClickListener.
 */
package deng.com.operation.ui.sale

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import deng.com.operation.R
import deng.com.operation.bean.ScreenBean
import deng.com.operation.ui.date.BaseRecyclerAdapter

class DateSelectAdapter(context: Context?, list: MutableList<ScreenBean.ChooseItem>?) : BaseRecyclerAdapter<ScreenBean.ChooseItem>(context,list) {
    /**
     * Stays null until setOnItemClickListener is called, so taps before then only change the
     * selection. The private setter leaves that method as the only way to assign it.
     */
    var listener: ((ScreenBean.ChooseItem) -> Unit)? = null
        private set
    override fun convert(
        holder: BaseViewHolder?,
        item: ScreenBean.ChooseItem?,
        position: Int
    ) {
        holder?.setText(R.id.tv_time, item?.name)
        // With 4 items, position 3 is the reset row, which always shows the arrow whatever its
        // isSelect is.
        if (position == items.size - 1) {
            // the last row clears every selection instead of being selected itself
            holder?.findView<ImageView>(R.id.iv_check)?.visibility = View.VISIBLE
            holder?.findView<ImageView>(R.id.iv_check)?.setImageResource(R.drawable.list_arrow_right)
            holder?.setOnClickListener(R.id.ll_check_time) {
                resetSelection()
                listener?.invoke(item!!)
            }
        } else {
            // An isSelect other than 0 or 1 changes neither view.
            when (item?.isSelect) {
                1 -> {
                    holder?.findView<ImageView>(R.id.iv_check)?.visibility = View.VISIBLE
                    holder?.findView<TextView>(R.id.tv_time)?.setSelected(true)
                }
                0 -> {
                    holder?.findView<TextView>(R.id.tv_time)?.setSelected(false)
                    holder?.findView<ImageView>(R.id.iv_check)?.visibility = View.GONE
                }
            }
            holder?.setOnClickListener(R.id.ll_check_time) {
                // The position captured at bind time decides the winner. notifyDataSetChanged is
                // needed so the previously selected row also redraws.
                for (index in items.indices) {
                    if (position == index) {
                        item?.isSelect = 1
                    } else {
                        items[index]?.isSelect = 0
                    }
                }
                notifyDataSetChanged()
                listener?.invoke(item!!)
            }
        }

    }

    override fun getLayoutId(viewType: Int): Int {
        return R.layout.item_date_select
    }

    /**
     * Clears the last row too, and it runs before the listener is called.
     */
    private fun resetSelection() {
        for (item in items) {
            item.isSelect=0;
        }
        notifyDataSetChanged();
    }

    fun setOnItemClickListener(listener: (ScreenBean.ChooseItem) -> Unit) {
        this.listener = listener
    }
}
