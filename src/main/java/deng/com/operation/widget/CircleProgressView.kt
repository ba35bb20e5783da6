/*
 * Draws a ring-shaped progress indicator. setPercent clamps the value and invalidates the view.
 * onDraw then paints the full grey ring, the coloured arc for the part done, and the centred
 * percentage text, sizing all three from the view's shorter side.
 */
package deng.com.operation.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.view.View

import deng.com.operation.R

/**
 * Description: 圆形下载进度，灰色底环上画出百分比对应的彩色圆弧和百分比文字
 */
class CircleProgressView: View {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG) // 画笔
    private val oval = RectF()
    private var progress = 0 // 当前进度 0..100

    constructor(context: Context): super(context)

    constructor(context: Context, attrs: AttributeSet): super(context , attrs)

    constructor(context: Context, attrs: AttributeSet,defStyle: Int): super(context , attrs, defStyle)

    fun setPercent(percent: Int) {
        // Out-of-range input is clamped, so 150 shows as 100% and -5 shows as 0%.
        progress = percent.coerceIn(0, 100)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // The stroke is a tenth of the shorter side. The oval is inset by half the stroke so the
        // thick line stays inside the view: on a 200×100 view the stroke is 10 and the oval spans
        // 5..195 by 5..95.
        val stroke = Math.min(width, height) / 10F
        oval.set(stroke / 2, stroke / 2, width - stroke / 2, height - stroke / 2)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = stroke
        paint.color = ContextCompat.getColor(context, R.color.grey_d9)
        canvas.drawOval(oval, paint)
        // The arc starts at 12 o'clock and runs clockwise.
        paint.color = ContextCompat.getColor(context, R.color.colorPrimary)
        // The sweep is in degrees, so 25 gives 90 and 100 gives a full circle.
        canvas.drawArc(oval, -90F, progress * 360F / 100, false, paint)

        paint.style = Paint.Style.FILL
        paint.color = ContextCompat.getColor(context, R.color.black_33)
        paint.textSize = Math.min(width, height) / 4F
        val text = "$progress%"
        // ascent is negative. Subtracting half of descent plus ascent puts the baseline so the
        // glyphs sit centred on the view's middle.
        val baseline = height / 2 - (paint.descent() + paint.ascent()) / 2
        canvas.drawText(text, width / 2 - paint.measureText(text) / 2, baseline, paint)
    }
}
