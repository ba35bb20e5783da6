/*
 * Binds export records to rows showing the creation time, behind a fixed label, and the export
 * condition. The record's filename goes to the download callback when the download icon is tapped.
 */
package deng.com.operation.ui.sale

import android.content.Context
import deng.com.operation.R
import deng.com.operation.bean.ExportBean
import deng.com.operation.ui.date.BaseRecyclerAdapter

class ExportHistoryAdapter(context: Context?, list: MutableList<ExportBean.ExportItem>?) : BaseRecyclerAdapter<ExportBean.ExportItem>(context,list)  {
    /**
     * Stays null until setOnDownloadClickListener is called, so download taps are ignored until
     * then.
     */
    private var listener: ((String) -> Unit)? = null
    override fun convert(
        holder: BaseViewHolder?,
        item: ExportBean.ExportItem?,
        position: Int
    ) {
        // Both holder and item must be non-null here.
        holder!!.setText(R.id.tv_created_at,"导出时间：${item!!.createdAt}")
        holder.setText(R.id.tv_export_condition,item.logwhere)
        holder.setOnClickListener(R.id.iv_download_export){
            listener?.invoke(item.filename)
        }
    }

    override fun getLayoutId(viewType: Int): Int {
        return R.layout.item_export_histoy
    }

    fun setOnDownloadClickListener(listener: (String) -> Unit) {
        this.listener = listener
    }
}
