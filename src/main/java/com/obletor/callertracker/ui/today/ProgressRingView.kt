package com.obletor.callertracker.ui.today

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.obletor.callertracker.R

/**
 * The calls-today ring: a full circular track, and over it an arc from twelve o'clock, clockwise,
 * for the share of the target reached.
 */
class ProgressRingView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : View(context, attrs) {

    /** Share of the target reached; drawn clamped to 0..1, so a target passed shows a full ring. */
    var progress: Float = 0f
        set(value) {
            field = value
            invalidate()
        }

    private val stroke = resources.getDimension(R.dimen.progress_ring_stroke)
    private val track = paint(R.color.progress_ring_track)
    private val arc = paint(R.color.brand_primary)
    private val bounds = RectF()

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Half the stroke inside the view on every side, so the ring is never clipped.
        val inset = stroke / 2
        val size = minOf(width, height).toFloat()
        bounds.set(inset, inset, size - inset, size - inset)
        bounds.offset((width - size) / 2, (height - size) / 2)
        canvas.drawOval(bounds, track)
        canvas.drawArc(bounds, -90f, 360f * progress.coerceIn(0f, 1f), false, arc)
    }

    private fun paint(color: Int) = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = stroke
        strokeCap = Paint.Cap.ROUND
        this.color = ContextCompat.getColor(context, color)
    }
}
