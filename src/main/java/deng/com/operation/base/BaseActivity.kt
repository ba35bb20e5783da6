/*
 * Gives activities a shared screen shell. onCreate locks portrait, pans the window for the soft
 * keyboard and inflates the common base layout with its title bar and back button. It then appends
 * the subclass's layout and runs the initView and initData hooks, in that order. All three
 * abstract members are called inside onCreate, so subclasses must not rely on state set after it.
 * Toast and snackbar helpers round it out.
 */
package deng.com.operation.base

import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v7.app.AppCompatActivity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Toast
import deng.com.operation.R
import deng.com.operation.util.crypto.showToast

abstract class BaseActivity : AppCompatActivity() {
    private lateinit var subContentView: View
    private var titleShown = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = SCREEN_ORIENTATION_PORTRAIT
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)

        setContentView(R.layout.activity_base)
        setupBackButton()
        addSubContent(getLayoutId()) // 添加子布局
        // initView runs only after the sub-layout is attached, so subclasses can look up its
        // views; initData follows once those views exist.
        initView()
        initData()
    }

    abstract fun getLayoutId(): Int

    abstract fun initView()

    abstract fun initData()

    /**
     * A layout id of 0 skips inflation and leaves subContentView uninitialised. Otherwise the view
     * is appended after the base layout's existing children.
     */
    private fun addSubContent(layoutId: Int) {
        if (layoutId != 0) {
            val rootLinearLayout = findViewById<LinearLayout>(R.id.rootLinearLayout)
            subContentView = LayoutInflater.from(this).inflate(layoutId, rootLinearLayout, false)
            rootLinearLayout.addView(subContentView)
        }
    }

    private fun setupBackButton() {
        findViewById<ImageView>(R.id.backImg).setOnClickListener {
            finish()
        }
    }

    protected fun hideTitle() {
        // Hiding is one-way: nothing here sets the title visible again.
        if (titleShown) {
            findViewById<RelativeLayout>(R.id.titleLinear).visibility = View.GONE
            titleShown = false
        }
    }

    fun showToast(message: String, type: Int = Toast.LENGTH_SHORT) {
        (this as android.content.Context).showToast(message,type)
    }

    fun showSnackbar(parentView: View, message: String, type: Int = Snackbar.LENGTH_SHORT) {
        Snackbar.make(parentView,message,type).show()
    }

}
