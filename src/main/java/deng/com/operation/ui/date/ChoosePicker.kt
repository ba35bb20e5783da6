/*
 * Shows a bottom selection dialog built from the given choice items and routes what the user
 * picks. Every item except the one named "其他时间" goes straight to the normal listener; that one
 * opens a date picker preset to today, whose result goes only to the date listener.
 * setSelectListeners has to run before the user picks, because it installs the routing listener;
 * showPicker then shows the dialog under the tag "pick".
 */
package deng.com.operation.ui.date

import deng.com.operation.base.BaseActivity
import deng.com.operation.bean.ScreenBean
import java.util.ArrayList
import java.util.Calendar

class ChoosePicker(private val activity: BaseActivity, choose: ArrayList<ScreenBean.ChooseItem>) {
    private val pickerFragment: DateSelectDialog = DateSelectDialog.newInstance(choose)//初始化底部弹出选择器

    fun setSelectListeners(normalSelectListener: DateSelectDialog.OnSelectListener, otherSelectListener: DatePickerDialog.OnDateSetListener) {
        pickerFragment.setOnSelectListener(object : DateSelectDialog.OnSelectListener {//弹出选择器条目选中监听
            override fun onSelect(bean: ScreenBean.ChooseItem) {
                // The match is on the exact display name, so an item whose name differs even
                // slightly is treated as a normal choice.
                if ("其他时间" == bean.name) {
                    showDatePicker(otherSelectListener)//选择其他时间日期控件
                } else {
                    normalSelectListener.onSelect(bean)//普通选项直接返回bean条件
                }
            }
        })
    }

    /**
     * The date the user picks goes to listener directly and never passes through
     * normalSelectListener.
     */
    private fun showDatePicker(listener: DatePickerDialog.OnDateSetListener) {
        val ca = Calendar.getInstance()
        val mYear = ca.get(Calendar.YEAR)
        val mMonth = ca.get(Calendar.MONTH)//系统的月份为0-11
        val mDay = ca.get(Calendar.DAY_OF_MONTH)
        val dp = DatePickerDialog(activity, listener, mYear, mMonth, mDay)
        dp.show()
    }

    fun showPicker() {
        pickerFragment.show(activity.supportFragmentManager, "pick")//显示
    }

}
