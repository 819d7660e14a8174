/*
 * All fields are nullable vars, so Gson can leave any missing key null.
 */
package com.pritafen.islamchannelapp.model

import java.io.Serializable

data class PaymentMethodData(
    var id:String?,
    var brand:String?,
    var last_four:String?,
    var exp_month:String?,
    var exp_year:String?
)  : Serializable {

}
