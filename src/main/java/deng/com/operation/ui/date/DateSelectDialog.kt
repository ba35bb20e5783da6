/*
 * Shows a full-width dialog at the bottom of the screen that lists date choices and reports the
 * tapped one. The factory stores the list in the arguments bundle, and onCreate reads it back.
 * onCreateDialog shapes the window and fills a RecyclerView through DateSelectAdapter, with one
 * extra named item added after the given ones. A tap dismisses the dialog, then hands the item to
 * the listener.
 */
package deng.com.operation.ui.date

import android.app.Dialog
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.ViewGroup
import android.view.Window

import deng.com.operation.R
import deng.com.operation.bean.ScreenBean.ChooseItem
import deng.com.operation.constant.ParamKeys
import deng.com.operation.ui.sale.DateSelectAdapter

class DateSelectDialog : DialogFragment() {
    /**
     * Set through setOnSelectListener. A dialog the system recreates (after a rotation) has none,
     * and a tap on an item then does nothing.
     */
    private var listener: OnSelectListener? = null
    /**
     * The adapter displays this same list, so appending to it changes what is shown.
     */
    private var chooseItems: ArrayList<ChooseItem> = ArrayList()
    private lateinit var recyclerView: RecyclerView
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // arguments!! requires the dialog to be created through newInstance, or to have arguments
        // set under ParamKeys.screen some other way.
        chooseItems = arguments!!.getParcelableArrayList(ParamKeys.screen)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = Dialog(activity!!, R.style.BottomDialog)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.fragment_date_select_dialog)
        // A tap outside the dialog cancels it without calling the listener.
        dialog.setCanceledOnTouchOutside(true)
        val window = dialog.window
        recyclerView = dialog.findViewById(R.id.dateSelectRv)
        // Gravity BOTTOM with MATCH_PARENT width stretches the dialog along the bottom edge of the
        // screen.
        val params = window!!.attributes
        params.gravity = Gravity.BOTTOM
        params.width = ViewGroup.LayoutParams.MATCH_PARENT
        window.attributes = params
        populateList()
        setupExtras()
        return dialog
    }

    private fun setupExtras() {}
    /**
     * Guards the append: chooseItems outlives a single onCreateDialog call, so without the flag
     * showing this instance again would add the extra item a second time.
     */
    private var initialized = false
    private fun populateList() {
        if (!initialized) {
            initialized = true
            // Only the name of the extra item is set. Its other fields are empty strings, null,
            // zero and an empty list.
            val chooseItem = ChooseItem("", "", null, 0, "", emptyList())
            chooseItem.name = "其他时间"
            chooseItems.add(chooseItem)
        }
        recyclerView.layoutManager = LinearLayoutManager(context)
        val adapter = DateSelectAdapter(context, chooseItems)
        adapter.setOnItemClickListener { chooseItem: ChooseItem -> doSelect(chooseItem) }
        recyclerView.adapter = adapter
    }

    fun setOnSelectListener(select: OnSelectListener) {
        listener = select
    }

    private fun doSelect(chooseItem: ChooseItem) {
        if (null != listener) {
            // The dialog is dismissed first, then the listener gets the item.
            dismiss()
            listener!!.onSelect(chooseItem)
        }
    }

    interface OnSelectListener {
        fun onSelect(chooseItem: ChooseItem)
    }

    companion object Factory {
        /**
         * The list goes into arguments, so it is restored when the system recreates the fragment;
         * the listener is not.
         */
        fun newInstance(chooseItems: ArrayList<ChooseItem>): DateSelectDialog {
            val dateSelectDialog = DateSelectDialog()
            val args = Bundle()
            args.putParcelableArrayList(ParamKeys.screen, chooseItems)
            dateSelectDialog.arguments = args
            return dateSelectDialog
        }
    }
}
