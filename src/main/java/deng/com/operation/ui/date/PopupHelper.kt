/*
 * Builds the selection popup and dims the activity behind it. createPopup inflates popup_select
 * into a focusable, wrap-content PopupWindow and gives it a listener that clears the dim when the
 * popup closes. dimWindow does the opposite step on its own, so the caller chooses when to dim.
 */
package deng.com.operation.ui.date

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.PopupWindow

import deng.com.operation.R

object PopupHelper {
    fun createPopup(activity: Activity): PopupWindow {
        val view = LayoutInflater.from(activity).inflate(R.layout.popup_select, null)
        val popup = PopupWindow(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        popup.contentView = view
        //  设置弹出窗口的背景
        popup.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        popup.isFocusable = true
        popup.isOutsideTouchable = true
        // The popup resizes when the soft keyboard appears, so its input stays visible.
        popup.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
        val window = activity.window
        popup.setOnDismissListener(DismissDimListener(activity, window))
        return popup
    }

    fun dimWindow(activity: Activity) {
        activity.window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        val lp = activity.window.attributes
        // Alpha 0.7 leaves the window 70% opaque; DismissDimListener sets it back to 1.0.
        lp.alpha = 0.7f
        activity.window.attributes = lp
    }

    private class DismissDimListener(private val activity: Activity, private val window: Window) : PopupWindow.OnDismissListener {
        override fun onDismiss() {
            // The dim flag is cleared through activity.window, while alpha goes through the stored
            // window, which createPopup took from the same activity.
            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            val lp = window.attributes
            lp.alpha = 1.0f
            window.attributes = lp
        }
    }
}
