/*
 * Gives fragments a shared base layout. onCreateView inflates it, and onViewCreated inserts the
 * subclass's layout before calling initView and then initData. A layout id of 0 leaves the base
 * layout as is.
 */
package deng.com.operation.base

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.Toast
import deng.com.operation.R
import deng.com.operation.util.crypto.showToast

abstract class BaseFragment : Fragment() {

    private lateinit var subContentView: View

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_base, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // 添加子布局
        addSubContent(getLayoutId())
        initView()
        initData()
    }

    protected abstract fun getLayoutId(): Int

    protected abstract fun initView()

    protected abstract fun initData()

    private fun addSubContent(layoutId: Int) {
        if (layoutId != 0){
            // Passing the relative layout as parent gives the inflated view its layout params
            // without attaching it; attaching happens on the next line.
            subContentView = LayoutInflater.from(activity).inflate(layoutId, view?.findViewById<RelativeLayout>(R.id.baseFragmentRelative), false)
            // Index 0 makes the sub-layout the first child, so the base layout's own children draw
            // above it.
            view!!.findViewById<RelativeLayout>(R.id.baseFragmentRelative).addView(subContentView, 0)
        }

    }

    // Support library 28 has no Fragment.requireView; the subclasses and their hosts call it.
    fun requireView(): View = view!!

    fun showToast(message: String,type: Int = Toast.LENGTH_SHORT){
        // Does nothing when the fragment has no activity.
        activity?.let { it.showToast(message,type) }
    }
}
