// Stand-in for the Stripe SDK (com.stripe.android.view): fields for a card's number, expiry (MM/YY),
// CVC and, when enabled, postal code; paymentMethodCreateParams is the card, or null while the
// entry is incomplete or invalid (Luhn check, expiry not past, 3-4 digit CVC).
package com.stripe.android.view

import android.content.Context
import android.text.InputType
import android.util.AttributeSet
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import com.stripe.android.model.PaymentMethodCreateParams
import java.util.Calendar

class CardInputWidget @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private val numberField = field("Card number", 3f)
    private val expiryField = field("MM/YY", 1.5f)
    private val cvcField = field("CVC", 1f)
    private val postalCodeField = field("Postal code", 1.5f).apply { inputType = InputType.TYPE_CLASS_TEXT }

    var postalCodeEnabled: Boolean = true
        set(value) {
            field = value
            postalCodeField.visibility = if (value) View.VISIBLE else View.GONE
        }

    val paymentMethodCreateParams: PaymentMethodCreateParams?
        get() {
            val number = numberField.text.toString().filter { it.isDigit() }
            if (number.length !in 13..19 || !passesLuhn(number)) return null
            val expiry = expiryField.text.toString().filter { it.isDigit() }
            if (expiry.length != 4) return null
            val month = expiry.substring(0, 2).toInt()
            val year = 2000 + expiry.substring(2).toInt()
            if (month !in 1..12) return null
            val now = Calendar.getInstance()
            val thisMonth = now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH) + 1
            if (year * 12 + month < thisMonth) return null
            val cvc = cvcField.text.toString().trim()
            // Any 3- or 4-digit CVC is accepted here whatever the card, whereas the Stripe widget
            // ties the allowed CVC length to the card's brand.
            if (cvc.length !in 3..4 || !cvc.all { it.isDigit() }) return null
            val postalCode = postalCodeField.text.toString().trim()
            if (postalCodeEnabled && postalCode.isEmpty()) return null
            return PaymentMethodCreateParams(number, month, year, cvc, postalCode.takeIf { postalCodeEnabled })
        }

    init {
        orientation = HORIZONTAL
    }

    private fun field(hint: String, weight: Float): EditText = EditText(context).also {
        it.id = View.generateViewId()
        it.hint = hint
        it.inputType = InputType.TYPE_CLASS_NUMBER
        it.isSingleLine = true
        addView(it, LayoutParams(0, LayoutParams.WRAP_CONTENT, weight))
    }

    private fun passesLuhn(number: String): Boolean {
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
