// Stand-in for LinePinField of the pin-edittext-field library (com.poovam), which is not served
// here: a PinField whose cells are drawn as lines under each character.
package com.poovam.pinedittextfield

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet

class LinePinField @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.editTextStyle
) : PinField(context, attrs, defStyleAttr) {

    override fun drawField(canvas: Canvas, left: Float, top: Float, right: Float, bottom: Float) {
        val y = bottom - fieldPaint.strokeWidth / 2
        canvas.drawLine(left, y, right, y, fieldPaint)
    }
}
