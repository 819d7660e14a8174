/*
 * Holds an optional message and CharityData, and caches itself as JSON in the default shared
 * preferences under the "occasion" key.
 */
package com.pritafen.islamchannelapp.model

import android.content.Context
import android.preference.PreferenceManager
import com.google.gson.Gson
import com.pritafen.islamchannelapp.model.campaignModels.CharityData
import java.io.Serializable

data class OccasionResponseModel(
    val message: String?,
    val data: CharityData?
) : Serializable{
    /**
     * apply() writes to disk in the background, but the in-memory preferences change at once, so
     * getOccasionData sees the new JSON right away.
     */
    fun saveToResponse(context:Context){
        val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
        editor.putString("occasion", Gson().toJson(this))
        editor.apply()
    }
    companion object{
        fun getOccasionData(context:Context):OccasionResponseModel?{
            val json = PreferenceManager.getDefaultSharedPreferences(context).getString("occasion", null)
            // A missing or empty string returns null without trying to parse it.
            if(json != null && json.isNotEmpty()){
                try {
                    return Gson().fromJson(json, OccasionResponseModel::class.java)
                }catch (ex:Exception){
                    ex.printStackTrace()
                }
            }
            return null
        }
    }
}
