/*
 * Builds a full-width menu row from the item_menu_whole_line layout: left icon and text, right
 * text and icon, and a divider line. When the row is created from XML, its styled attributes are
 * applied straight to those child views. The Kotlin properties then let code change each view, or
 * attach click listeners to the right icon or the whole row, afterwards.
 */
package deng.com.operation.widget

import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import kotlinx.android.synthetic.main.item_menu_whole_line.view.*

import deng.com.operation.R

class WholeLineMenu: LinearLayout {

    constructor(context: Context?) : super(context) {
        init()
    }

    constructor(context: Context?, set: AttributeSet?) : super(context, set) {
        initFromAttributes(set)
    }

    constructor(context: Context?, set: AttributeSet?, defStyleAttr: Int) : super(context, set, defStyleAttr) {
        initFromAttributes(set)
    }

    private fun init() {

    }

    private fun initFromAttributes(attrs: AttributeSet?) {
        // The row must be inflated before the synthetic view references below are used, because
        // they resolve among these inflated children.
        LayoutInflater.from(context).inflate(R.layout.item_menu_whole_line, this, true)
        val attributes: TypedArray = context.obtainStyledAttributes(attrs, R.styleable.WholeLineMenu)
        // A left icon of 0 means "not given", so the left image is left as it is. Both visibility
        // flags default to true, and the right icon defaults to list_arrow_right.
        val leftIcon: Int = attributes.getResourceId(R.styleable.WholeLineMenu_leftIcon, 0)
        val leftText: String? = attributes.getString(R.styleable.WholeLineMenu_leftText)
        val showLineDivide = attributes.getBoolean(R.styleable.WholeLineMenu_showLineDivide, true)
        val showRightIcon: Boolean = attributes.getBoolean(R.styleable.WholeLineMenu_showRightIcon, true)
        val rightIcon: Int = attributes.getResourceId(R.styleable.WholeLineMenu_rightIcon, R.drawable.list_arrow_right)
        val rightText: String? = attributes.getString(R.styleable.WholeLineMenu_rightText)

        leftTextView.text = leftText
        if (leftIcon != 0) {
            leftImageView.setImageResource(leftIcon)
        }

        if (showLineDivide){
            lineDivide.visibility = View.VISIBLE
        }else {
            // INVISIBLE rather than GONE keeps the hidden view's space, so the row's layout does
            // not shift.
            lineDivide.visibility = View.INVISIBLE
        }

        if (showRightIcon) {
            rightImageView.visibility = View.VISIBLE
        }else {
            rightImageView.visibility = View.INVISIBLE
        }

        rightTextView.text = rightText
        rightImageView.setImageResource(rightIcon)

        // The TypedArray is recycled only after every attribute has been read.
        attributes.recycle()


    }

    /**
     * 函数说明：通过下列方法可以直接设置各种属性
     **/
    var leftIcon: Int = 0
    set(icon) {
        // Each setter updates its view at once. The XML values are applied to the views directly,
        // not through these fields, so after an XML-only setup leftIcon still reads 0 and the
        // texts read "".
        field = icon
        leftImageView.setImageResource(icon)
    }

    var leftText: String = ""
    set(text) {
        field = text
        leftTextView.text = text
    }

    var rightIcon: Int = 0
    set(icon) {
        field = icon
        rightImageView.setImageResource(icon)
    }

    var rightText: String = ""
    set(text){
        rightTextView.text = text
        field = text
    }

    /**
     * This listener is attached to the right image only.
     */
    var rightIconListener: OnClickListener? = null
    set(mListener) {
        field = mListener
        rightImageView.setOnClickListener(mListener)
    }

    /**
     * This listener goes on lineMenuLinearLayout, the layout behind the whole row.
     */
    var lineMenuListener: OnClickListener? = null
    set(mListener) {
        field = mListener
        lineMenuLinearLayout.setOnClickListener(mListener)
    }
}
