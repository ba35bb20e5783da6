/*
 * Draws a vertical index of the 26 letters plus "#" and turns touches into letter picks. onDraw
 * splits the view's height evenly among the letters and highlights the one at selectedIndex.
 * dispatchTouchEvent maps the touch's y position to a letter, updates selectedIndex and redraws.
 * When the letter changes, it notifies the optional listener and shows the letter in the optional
 * TextView. On release it clears the selection and hides that TextView. Either hook may be set at
 * any time and is simply skipped while unset.
 */
package deng.com.operation.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.TextView

import deng.com.operation.R

/**
 * Description: 自定义上下滑动View
 */
class SideBar: View {


    private var touchingLetterListener: OnLetterChangedListener? = null
    private var textDialog: TextView? = null
    private var selectedIndex = -1 // 当前选中字母id
    private val paint = Paint() // 画笔

    constructor(context: Context): super(context)

    constructor(context: Context, attrs: AttributeSet): super(context , attrs)

    constructor(context: Context, attrs: AttributeSet,defStyle: Int): super(context , attrs, defStyle)

    fun setTextView(mTextDialog: TextView) {
        this.textDialog = mTextDialog
    }


    companion object {
        // 触摸字母数组
        val LETTERS = arrayOf("A", "B", "C", "D", "E", "F", "G", "H", "I", "J",
                "K", "L", "M", "N", "O", "P", "Q", "R", "S",
                "T", "U", "V", "W", "X", "Y", "Z", "#")
    }


    /**
     * Each slot is height / 27 in integer pixels, and a letter's baseline sits at the bottom of
     * its slot. For example, a height of 540 gives 20 px slots, so "B" (i = 1) is drawn at y = 40.
     * Pixels left over from the division stay empty at the bottom.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        val height = height // 获取对应高度
        val width = width // 获取对应宽度
        val singleHeight = height / LETTERS.size
        for (i in LETTERS.indices) {
            paint.color = ContextCompat.getColor(context, R.color.black_33)
            paint.isAntiAlias = true
            paint.textSize = 25F
            if (i == selectedIndex) {
                paint.color = ContextCompat.getColor(context, R.color.colorPrimary)
                paint.isFakeBoldText = true
            }
            val letterTop = singleHeight * i + singleHeight
            val xPos = (width / 2 - paint.measureText(LETTERS[i]) / 2).toFloat()
            canvas.drawText(LETTERS[i], xPos, letterTop.toFloat(), paint)
            // Clearing the paint is needed because the highlight turns isFakeBoldText on and
            // nothing in the loop turns it off.
            paint.reset()
        }
    }


    /**
     * The slot is found in proportion to the height. For example, y = 100 on a height of 540 gives
     * 100 / 540 * 27 = 5.0, which is index 5, "F". Returning true consumes every event, so the
     * later move and up events keep arriving here.
     */
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        val action = event.action
        val y = event.y
        val oldIndex = selectedIndex
        val listener = touchingLetterListener
        val positionOfItem = (y / height * LETTERS.size).toInt()
        when (action) {
            MotionEvent.ACTION_UP ->{
                setBackgroundResource(0)
                selectedIndex = -1
                invalidate()
                textDialog?.visibility = View.INVISIBLE
            }
            else ->{
                // selectedIndex starts at -1, so the first touch always counts as a change. After
                // that, dragging within one slot fires no repeat callbacks. An index outside 0..26
                // is ignored.
                if (oldIndex != positionOfItem) {
                    if (positionOfItem >= 0 && positionOfItem < LETTERS.size) {
                        listener?.let {
                            listener.onLetterChanged(LETTERS[positionOfItem])
                        }
                        textDialog?.let {
                            textDialog!!.text = LETTERS[positionOfItem]
                            textDialog!!.visibility = View.VISIBLE
                        }
                        selectedIndex = positionOfItem
                        invalidate()
                    }
                }
            }
        }
        return true
    }

    fun setOnTouchingLetterChangedListener(onTouchingLetterChangedListener: OnLetterChangedListener) {
        touchingLetterListener = onTouchingLetterChangedListener
    }

    interface OnLetterChangedListener {
        fun onLetterChanged(letter: String)
    }

}
