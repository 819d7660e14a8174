/*
 * Both the message and the list of PaymentMethodData may be null, so callers must check both.
 */
package com.pritafen.islamchannelapp.model

import java.io.Serializable
import java.util.ArrayList

data class PaymentMethods(
    val message: String?,
    val data: ArrayList<PaymentMethodData>?
): Serializable {

}
