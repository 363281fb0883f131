// Stands in for the upload progress view (com.mikhaellopez.circularprogressbar.CircularProgressBar):
// a ring whose arc shows progress out of 100.
package com.mikhaellopez.circularprogressbar

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

class CircularProgressBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    View(context, attrs, defStyleAttr) {

    private var progress = 0f
    private val stroke = 4 * resources.displayMetrics.density
    /**
     * The colours and width are fixed and attrs is never read, while the library takes them from
     * XML attributes.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = stroke }
    private val oval = RectF()

    fun setProgress(progress: Float) {
        this.progress = progress
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val size = minOf(width, height) - stroke
        oval.set((width - size) / 2, (height - size) / 2, (width + size) / 2, (height + size) / 2)
        paint.color = Color.LTGRAY
        canvas.drawOval(oval, paint)
        paint.color = Color.DKGRAY
        canvas.drawArc(oval, -90f, 360 * progress / 100, false, paint)
    }
}
