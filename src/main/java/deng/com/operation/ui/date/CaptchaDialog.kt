/*
 * Shows a captcha dialog styled as BottomDialog. It fetches a Base64 image from the server, lets
 * the user type the code and hands the trimmed text to a listener. onCreateDialog binds the views,
 * then starts the first load. The change label and the image both trigger a reload. While a
 * request is pending, both reload controls are disabled, and either callback enables them again.
 * Confirm passes the text on and closes the dialog; cancel only closes it.
 */
package deng.com.operation.ui.date

import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.util.Base64
import android.view.View
import android.view.Window
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import deng.com.operation.R
import deng.com.operation.api.ApiClient
import deng.com.operation.api.ResultCallback
import deng.com.operation.bean.VerifyBean
import deng.com.operation.constant.PageNames
import deng.com.operation.util.crypto.showToast

class CaptchaDialog : DialogFragment(), View.OnClickListener {
    /**
     * Set through setOnConfirmListener. A dialog the system recreates (after a rotation) has none,
     * and confirm then does nothing.
     */
    private var listener: OnConfirmListener? = null
    private lateinit var cancelView: TextView
    private lateinit var confirmView: TextView
    private lateinit var changeView: TextView
    private lateinit var iconView: ImageView
    private lateinit var editText: EditText

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // activity!! throws if the fragment is not attached to an activity when the framework asks
        // for the dialog.
        val dialog = Dialog(activity!!, R.style.BottomDialog)
        //去除标题
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.fragment_capthca_dialog)
        val window = dialog.window
        //设置透明背景
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Views are looked up on the dialog itself, and these lateinit fields must be set before
        // initCaptcha and setClickListeners use them.
        cancelView = dialog.findViewById(R.id.tv_cancel)
        confirmView = dialog.findViewById(R.id.tv_confirm)
        iconView = dialog.findViewById(R.id.iv_captcha_dialog)
        changeView = dialog.findViewById(R.id.tv_change_dialog)
        editText = dialog.findViewById(R.id.et_captcha_dialog)
        initCaptcha()
        setClickListeners()
        return dialog
    }

    private fun setClickListeners() {
        cancelView.setOnClickListener(this)
        confirmView.setOnClickListener(this)
        changeView.setOnClickListener(this)
        // The image shares this listener, so tapping the picture also asks for a new captcha.
        iconView.setOnClickListener(this)
    }

    private fun initCaptcha() {
        loadCaptcha()
    }

    private fun loadCaptcha() {
        // Both reload triggers stay disabled until the request returns, so repeated taps cannot
        // start overlapping fetches.
        changeView.isEnabled = false
        iconView.isEnabled = false
        ApiClient.instance.fetchCaptchaImage(PageNames.excelPage, object : ResultCallback<VerifyBean> {
            override fun onFailure(e: Throwable) {
                changeView.isEnabled = true
                iconView.isEnabled = true
            }

            override fun onSuccess(t: VerifyBean) {
                changeView.isEnabled = true
                iconView.isEnabled = true
                // Only code 0 carries an image: data is decoded from Base64 to bytes and then to a
                // Bitmap. Any other code shows the server message, and the toast is skipped when
                // context is null because the fragment is detached.
                if (t.code == 0) {
                    val decode: ByteArray = Base64.decode(t.data, Base64.DEFAULT)
                    val bitmap: Bitmap = BitmapFactory.decodeByteArray(decode, 0, decode.size)
                    iconView.setImageBitmap(bitmap)
                } else {
                    context?.showToast(t.message)
                }
            }
        })
    }

    override fun onClick(v: View?) {
        // The change label and the image map to the same reload, so both behave alike.
        when (v!!.id) {
            R.id.tv_cancel -> {
                dismiss()
            }
            R.id.tv_confirm -> {
                confirm()
            }
            R.id.tv_change_dialog -> {
                loadCaptcha()
            }
            R.id.iv_captcha_dialog -> {
                loadCaptcha()
            }
        }
    }

    private fun confirm() {
        if (listener != null) {
            // The text is trimmed before it is sent, so surrounding spaces never reach the
            // listener. The listener runs before dismiss, while the dialog is still open.
            var text = editText.text.toString()
            text = text.trim()
            listener!!.onConfirm(text)
            dismiss()
        }
    }

    fun setOnConfirmListener(onConfirmListener: OnConfirmListener) {
        this.listener = onConfirmListener
    }

    /**
     * Receives the trimmed text once, when the user taps confirm.
     */
    interface OnConfirmListener {
        fun onConfirm(text: String)
    }
}
