/*
 * Keeps only the donor id from a submit response, as a decimal string under the key "DonorId". The
 * token is not saved.
 */
package com.pritafen.islamchannelapp.model.authModels

import android.content.Context
import android.preference.PreferenceManager
import java.io.Serializable

/**
 * Submit data with a token and the donor id, which is kept in the default shared preferences
 */

data class SubmitData(
    val token: String,
    val donor_id: Int
): Serializable {
    fun saveDonorId(context: Context){
        val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
        // Stored as text, so donor_id 42 becomes "42", and readers must parse it back to an Int.
        editor.putString("DonorId", donor_id.toString())
        editor.apply()
    }

    companion object{
        /**
         * Returns null if the id was never saved or was cleared.
         */
        fun getDonorId(context: Context?) : String? {
                return PreferenceManager.getDefaultSharedPreferences(context).getString("DonorId", null)
        }

        fun clearDonorId(context: Context){
            val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
            editor.remove("DonorId")
            editor.apply()
        }

    }

}
