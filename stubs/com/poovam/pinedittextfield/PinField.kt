// Stand-in for PinField of the pin-edittext-field library (com.poovam), which is not served here:
// an EditText that shows one cell per character and reports when every cell is filled.
package com.poovam.pinedittextfield

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.text.InputFilter
import android.util.AttributeSet
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.widget.AppCompatEditText

/**
 * Takes the cell count only from android:maxLength (else 9), unlike the library, which reads its
 * own noOfFields attribute; its fieldColor, highlightColor, lineThickness and cursor attributes
 * are ignored too. Here cells use the hint colour, the next empty cell uses the text colour while
 * focused, lines are a fixed 2dp, and the cursor is always hidden.
 */
open class PinField @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.editTextStyle
) : AppCompatEditText(context, attrs, defStyleAttr) {

    interface OnTextCompleteListener {
        /** Returns true to close the keyboard. */
        fun onTextComplete(enteredText: String): Boolean
    }

    var onTextCompleteListener: OnTextCompleteListener? = null

    /** android:maxLength from XML, else 9. */
    var numberOfFields: Int = attrs?.getAttributeIntValue(ANDROID_NS, "maxLength", -1)?.takeIf { it > 0 } ?: 9
        set(value) {
            field = value
            filters = arrayOf(InputFilter.LengthFilter(value))
            invalidate()
        }

    protected val fieldPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 2 * resources.displayMetrics.density
    }

    init {
        filters = arrayOf(InputFilter.LengthFilter(numberOfFields))
        isCursorVisible = false
        background = null
    }

    override fun onTextChanged(text: CharSequence?, start: Int, lengthBefore: Int, lengthAfter: Int) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter)
        // Also called from the TextView constructor, before this class's fields are set.
        if (numberOfFields > 0 && text != null && text.length == numberOfFields && lengthAfter > 0) {
            if (onTextCompleteListener?.onTextComplete(text.toString()) == true) {
                val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(windowToken, 0)
            }
        }
    }

    override fun onDraw(canvas: Canvas) {
        val content = text?.toString() ?: ""
        val cellWidth = (width - paddingLeft - paddingRight).toFloat() / numberOfFields
        val top = paddingTop.toFloat()
        val bottom = (height - paddingBottom).toFloat()
        val textPaint = paint
        textPaint.color = currentTextColor
        textPaint.textAlign = Paint.Align.CENTER
        val baseline = (top + bottom) / 2 - (textPaint.descent() + textPaint.ascent()) / 2
        for (i in 0 until numberOfFields) {
            val left = paddingLeft + i * cellWidth
            fieldPaint.color = if (i == content.length && hasFocus()) currentTextColor else currentHintTextColor
            drawField(canvas, left + cellWidth * 0.1f, top, left + cellWidth * 0.9f, bottom)
            if (i < content.length) {
                canvas.drawText(content, i, i + 1, left + cellWidth / 2, baseline, textPaint)
            }
        }
    }

    /** Draws one cell's outline. */
    protected open fun drawField(canvas: Canvas, left: Float, top: Float, right: Float, bottom: Float) {
        canvas.drawRect(left, top, right, bottom, fieldPaint)
    }

    private companion object {
        const val ANDROID_NS = "http://schemas.android.com/apk/res/android"
    }
}
