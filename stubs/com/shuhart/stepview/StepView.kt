// Stand-in for StepView of the shuhart stepview library, which is not served here: draws numbered
// step circles joined by lines, with their labels, and highlights the steps up to the current one.
package com.shuhart.stepview

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import kotlin.math.max

/**
 * Ignores the library's sv_ XML attributes and its State setters other than steps; colours, the
 * 12dp circle radius and the text sizes are fixed. Unlike the library, go switches at once even
 * when animate is true.
 */
class StepView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private var steps: List<String> = emptyList()

    var currentStep: Int = 0
        private set

    val state = State()

    inner class State {
        private var pendingSteps: List<String> = emptyList()

        fun steps(steps: List<String>): State {
            pendingSteps = ArrayList(steps)
            return this
        }

        fun commit() {
            this@StepView.steps = pendingSteps
            if (currentStep >= pendingSteps.size) currentStep = 0
            requestLayout()
            invalidate()
        }
    }

    /** Moves to [step] when it is one of the steps; [animate] is accepted but drawing is immediate. */
    fun go(step: Int, animate: Boolean) {
        if (step in steps.indices) {
            currentStep = step
            invalidate()
        }
    }

    private val density = resources.displayMetrics.density
    private val radius = 12 * density
    private val selectedColor = Color.parseColor("#E10C0D")
    private val pendingColor = Color.parseColor("#BDBDBD")
    private val circlePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeWidth = 2 * density }
    private val numberPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textAlign = Paint.Align.CENTER
        textSize = 12 * resources.displayMetrics.scaledDensity
    }
    private val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        textSize = 12 * resources.displayMetrics.scaledDensity
    }
    private val gap = 6 * density

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val labelHeight = labelPaint.descent() - labelPaint.ascent()
        val wanted = (paddingTop + 2 * radius + gap + labelHeight + paddingBottom).toInt()
        setMeasuredDimension(
            getDefaultSize(suggestedMinimumWidth, widthMeasureSpec),
            resolveSize(max(wanted, suggestedMinimumHeight), heightMeasureSpec)
        )
    }

    override fun onDraw(canvas: Canvas) {
        if (steps.isEmpty()) return
        val cellWidth = (width - paddingLeft - paddingRight).toFloat() / steps.size
        val cy = paddingTop + radius
        val labelBaseline = cy + radius + gap - labelPaint.ascent()
        for (i in steps.indices) {
            val cx = paddingLeft + cellWidth * (i + 0.5f)
            if (i > 0) {
                linePaint.color = if (i <= currentStep) selectedColor else pendingColor
                canvas.drawLine(cx - cellWidth + radius, cy, cx - radius, cy, linePaint)
            }
            circlePaint.color = if (i <= currentStep) selectedColor else pendingColor
            canvas.drawCircle(cx, cy, radius, circlePaint)
            canvas.drawText((i + 1).toString(), cx, cy - (numberPaint.descent() + numberPaint.ascent()) / 2, numberPaint)
            labelPaint.color = if (i == currentStep) selectedColor else Color.DKGRAY
            labelPaint.isFakeBoldText = i == currentStep
            canvas.drawText(steps[i], cx, labelBaseline, labelPaint)
        }
    }
}
