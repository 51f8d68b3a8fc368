/*
 * Draws a soft core disc and, while running, three rings that grow outward and fade. One infinite
 * 2400 ms linear animator writes progress and calls invalidate(), and onDraw turns progress into
 * each ring's radius and alpha. The running flag gates both the animator and the ring drawing.
 * Attaching starts the animator only when running is true, and detaching always cancels it.
 */
package com.mivovio.sms

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import kotlin.math.min

/**
 * Concentric rings that expand and fade on a loop; one ValueAnimator drives all
 * rings. Stopped when detached or set not-running.
 */
class PulseView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    private var progress = 0f // 0..1 loop phase
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private var color: Int = Color.parseColor("#059669")
    private var running = true

    private val animator = ValueAnimator.ofFloat(0f, 1f).apply {
        duration = 2400
        repeatCount = ValueAnimator.INFINITE
        interpolator = LinearInterpolator()
        addUpdateListener {
            progress = it.animatedValue as Float
            invalidate()
        }
    }

    fun setColor(c: Int) {
        color = c
        invalidate()
    }

    fun setRunning(r: Boolean) {
        running = r
        // The animator starts only while attached; otherwise onAttachedToWindow starts it later.
        if (r && isAttachedToWindow && !animator.isStarted) animator.start()
        // cancel() leaves progress at its last value, but rings are not drawn while running is
        // false.
        if (!r) animator.cancel()
        invalidate()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (running) animator.start()
    }

    override fun onDetachedFromWindow() {
        animator.cancel()
        super.onDetachedFromWindow()
    }

    override fun onDraw(canvas: Canvas) {
        val cx = width / 2f
        val cy = height / 2f
        val maxR = min(width, height) / 2f
        // For a 200x100 view, maxR = 50 and baseR = 21, so each ring grows from 21 to 50.
        val baseR = maxR * 0.42f

        if (running) {
            val rings = 3
            for (i in 0 until rings) {
                // Each ring is offset in phase so they don't pulse in lockstep.
                val t = (progress + i / rings.toFloat()) % 1f
                val r = baseR + (maxR - baseR) * t
                paint.color = color
                // Alpha falls from 90 at t = 0 to 0 at t = 1; t = 0.133 gives 77.
                paint.alpha = ((1f - t) * 90).toInt() // fade out as they expand
                canvas.drawCircle(cx, cy, r, paint)
            }
        }
        // Steady soft core disc.
        paint.color = color
        // The core is drawn after the rings, so it sits on top of them at a fixed alpha.
        paint.alpha = 60
        canvas.drawCircle(cx, cy, baseR, paint)
    }
}
