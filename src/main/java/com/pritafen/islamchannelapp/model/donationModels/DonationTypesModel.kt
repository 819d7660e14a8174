package com.pritafen.islamchannelapp.model.donationModels

import android.content.Context
import android.preference.PreferenceManager

import com.google.gson.Gson

import java.io.Serializable

/**
 * List of donation types, cached in shared preferences as JSON.
 */

class DonationTypesModel(val count:Int, val data:ArrayList<DonationData>): Serializable {
    /**
     * send this DonationTypesModel to shared preferences.
     * @param context the current context
     */
    fun saveToDonationTypes(context: Context){
        val pref = PreferenceManager.getDefaultSharedPreferences(context)
        val editor = pref.edit()
        val stringOfJson = Gson().toJson(this)
        // This key must match the one read in getDonationTypes.
        editor.putString("DonationTypes",stringOfJson)
        // apply writes to disk asynchronously; reads from the same preferences still see the new
        // value.
        editor.apply()
    }
    companion object  {

        /**
         * get object of DonationTypesModel from shared preferences.
         * @param context the current context
         */
        fun getDonationTypes(context: Context?) : DonationTypesModel?{
            val pref = PreferenceManager.getDefaultSharedPreferences(context)
            var donationTypes:DonationTypesModel? = null
            val json = pref.getString("DonationTypes",null)
            // A missing or empty entry returns null without parsing.
            if(json!=null && json.isNotEmpty()){
                try {
                    donationTypes = Gson().fromJson(json,DonationTypesModel::class.java)
                }catch (ex:Exception){
                    ex.printStackTrace()
                }
            }
            return donationTypes
        }
    }
}
