/*
 * Shows a brand list in which items with an empty id are section titles and all other items are
 * tappable brand rows. getItemViewType picks the row type from the id, getLayoutId maps that type
 * to a layout, and convert binds the name and forwards taps to the listener given to
 * setClickListener. getPositionForLetter finds the first row whose name starts with a given
 * letter.
 */
package deng.com.operation.ui.sale

import android.content.Context
import android.view.View

import deng.com.operation.R
import deng.com.operation.bean.ScreenBean
import deng.com.operation.ui.date.BaseRecyclerAdapter

/**
 *
 * 品牌列表
 */
class BrandAdapter(context:Context?,datas:List<ScreenBean.BrandItem>?):BaseRecyclerAdapter<ScreenBean.BrandItem>(context,datas){

    /**
     * Stays null until setClickListener is called, so taps before that do nothing.
     */
    private var clickListener:((ScreenBean.BrandItem)->Unit)? = null

    private val titleViewType=1

    private val bandViewType=0



    /**
     * Any type other than bandViewType, which in practice is titleViewType, gets the title layout.
     */
    override fun getLayoutId(viewType: Int): Int {

        return if(viewType ==bandViewType)
                R.layout.item_band
                else
                R.layout.item_band_title
    }

    override fun getItemViewType(position: Int): Int {
        val brand = items[position]
        var viewType =bandViewType//普通设置

        if (brand.id == "") {
            //导航设置
            viewType = titleViewType
        }

        return viewType
    }

    override fun convert(holder: BaseRecyclerAdapter<ScreenBean.BrandItem>.BaseViewHolder?, item: ScreenBean.BrandItem?, position: Int) {
        // Branches on the same empty-id test as getItemViewType, so each view id set here exists
        // in the layout chosen for that row.
        when (item!!.id) {
            "" -> {
                //导航设置
                holder!!.setText(R.id.tv_band_title, item.name)
            }

            else -> {
                holder!!.setText(R.id.tv_band, item.name)
                holder.setOnClickListener(R.id.tv_band, View.OnClickListener {
                    clickListener?.invoke(item)
                })
            }
        }
    }

    fun setClickListener(listener:(ScreenBean.BrandItem)->Unit){
        clickListener = listener
    }

    /**
     * 按首字母查找第一项的位置，找不到返回 -1
     */

    fun getPositionForLetter(letter: Char): Int {
        // Title rows are scanned too, so a title named "B" is returned before the brands under it.
        for (i in 0 until itemCount) {
            val name = items[i].name ?: continue
            // Only the name is uppercased, so the letter must be uppercase to match: "apple"
            // matches 'A' but never 'a'.
            val l = name.toUpperCase()
            val firstL = l[0]
            if (firstL == letter) {
                return i
            }
        }

        return -1

    }
}
