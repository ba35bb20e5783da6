/*
 * A dialog fragment that shows a loading message. newInstance stores the text in the arguments
 * under "text", onCreate reads it back, and onCreateDialog builds a dialog with no title and a
 * transparent window background, then puts the text into its loadingText view. Create instances
 * through newInstance: onCreate dereferences the arguments with !!, so a fragment created without
 * arguments throws.
 */
package deng.com.operation.ui.date

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.Window
import android.widget.TextView
import deng.com.operation.R

class LoadingDialog : DialogFragment() {
    private var text: String = ""

    companion object {
        fun newInstance(loadingText: String): LoadingDialog {
            val fragment = LoadingDialog()
            val bundle = Bundle()
            bundle.putString("text", loadingText)
            fragment.setArguments(bundle)
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Because the text is read from the arguments, which the framework restores, it survives
        // recreation of the fragment; "进行中..." is used only when the key is absent.
        text = arguments!!.getString("text", "进行中...")
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = Dialog(activity!!, R.style.BottomDialog)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.fragment_mprogress_dialog)
        val window = dialog.window
        // With a transparent window background, only the layout's own drawing is visible around
        // the loading view.
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val tv = dialog.findViewById<TextView>(R.id.loadingText)
        tv.text = text
        return dialog
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
