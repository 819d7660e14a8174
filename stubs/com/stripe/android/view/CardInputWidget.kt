// Stand-in for Stripe's CardInputWidget: card number, MM/YY expiry, CVC and (when enabled) postcode
// fields; paymentMethodCreateParams is null until a complete, valid card is entered.
package com.stripe.android.view

import android.content.Context
import android.text.InputFilter
import android.text.InputType
import android.util.AttributeSet
import android.widget.EditText
import android.widget.LinearLayout
import com.stripe.android.model.PaymentMethodCreateParams
import java.util.Calendar

class CardInputWidget @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    val cardNumberEditText = addField("Card number", 23, InputType.TYPE_CLASS_NUMBER, 2f)
    val expiryDateEditText = addField("MM/YY", 5, InputType.TYPE_CLASS_DATETIME or InputType.TYPE_DATETIME_VARIATION_DATE, 1f)
    val cvcEditText = addField("CVC", 4, InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD, 1f)
    val postalCodeEditText = addField("Postcode", 10, InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS, 1f)

    var postalCodeEnabled: Boolean = true
        set(value) {
            field = value
            postalCodeEditText.visibility = if (value) VISIBLE else GONE
        }

    init {
        orientation = HORIZONTAL
    }

    val paymentMethodCreateParams: PaymentMethodCreateParams?
        get() {
            val number = cardNumberEditText.text.toString().replace(" ", "")
            // Any 13 to 19 digits that pass the Luhn check count here, whatever the brand, while
            // the SDK checks the length each brand takes.
            if (!number.matches(Regex("\\d{13,19}")) || !luhnValid(number)) return null
            val expiry = Regex("(\\d{2})/?(\\d{2})").matchEntire(expiryDateEditText.text.toString().trim())
                ?: return null
            val month = expiry.groupValues[1].toInt()
            val year = 2000 + expiry.groupValues[2].toInt()
            val now = Calendar.getInstance()
            val thisMonth = now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH) + 1
            if (month !in 1..12 || year * 12 + month < thisMonth) return null
            // Any brand takes a 3- or 4-digit CVC here, while the SDK asks for 4 digits for
            // American Express and 3 for the others.
            if (!cvcEditText.text.toString().matches(Regex("\\d{3,4}"))) return null
            val postalCode = postalCodeEditText.text.toString().trim()
            if (postalCodeEnabled && postalCode.isEmpty()) return null
            return PaymentMethodCreateParams.createCard(
                number, month, year, postalCode.takeIf { postalCodeEnabled }
            )
        }

    private fun addField(hint: String, maxLength: Int, type: Int, weight: Float) = EditText(context).also {
        it.id = generateViewId()
        it.hint = hint
        it.inputType = type
        it.filters = arrayOf(InputFilter.LengthFilter(maxLength))
        it.isSingleLine = true
        addView(it, LayoutParams(0, LayoutParams.WRAP_CONTENT, weight))
    }

    private fun luhnValid(number: String): Boolean {
        var sum = 0
        number.reversed().forEachIndexed { i, c ->
            var d = c - '0'
            if (i % 2 == 1) {
                d *= 2
                if (d > 9) d -= 9
            }
            sum += d
        }
        return sum % 10 == 0
    }
}
