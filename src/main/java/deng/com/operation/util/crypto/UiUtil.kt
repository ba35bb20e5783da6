/*
 * Kotlin extension helpers for toasts, the XRecyclerView refresh-time label and inflating a layout
 * against a parent without attaching it.
 */
package deng.com.operation.util.crypto

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import com.jcodecraeer.xrecyclerview.XRecyclerView

fun Context.showToast(message: String, duration: Int = Toast.LENGTH_SHORT) {
    Toast.makeText(this, message, duration).show()
}

fun XRecyclerView.showRefreshTimeVisible() {
    defaultRefreshHeaderView.setRefreshTimeVisible(true)
}

fun ViewGroup.inflateLayout(layoutRes: Int): View {
    return LayoutInflater.from(context).inflate(layoutRes, this, false)
}
