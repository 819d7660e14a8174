/*
 * Stores a profile response as Gson JSON under the preference key "Profile", separate from the
 * "AuthResponse" key. saveProfile replaces any earlier value, and getProfileInfo parses it back.
 * clearProfile removes only this key.
 */
package com.pritafen.islamchannelapp.model.authModels

import android.content.Context
import android.preference.PreferenceManager
import com.google.gson.Gson
import com.pritafen.islamchannelapp.model.campaignModels.CharityData
import java.io.Serializable

/**
 * Profile response, stored as JSON in the default shared preferences
 */
data class ProfileResponse(
    val data: CharityData?
) : Serializable {
    fun saveProfile(context: Context){
        val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
        editor.putString("Profile", Gson().toJson(this))
        editor.apply()
    }
    companion object{
        fun getProfileInfo(context: Context?): ProfileResponse?{
                val jsonString = PreferenceManager.getDefaultSharedPreferences(context).getString("Profile", null)
                // A missing key gives null and an empty string is treated the same way, so both
                // return null without calling Gson.
                if (jsonString!=null && jsonString.isNotEmpty())
                {
                    try
                    {
                        // Malformed or incompatible JSON throws inside Gson and is turned into
                        // null by the catch below.
                        return  Gson().fromJson(jsonString, ProfileResponse::class.java)
                    }
                    catch (e:Exception)
                    {
                        e.printStackTrace()
                        return null
                    }
                }
                else
                {
                    return null
                }
            }
        /**
         * Only "Profile" is removed here. The "AuthResponse" and "DonorId" keys stay until
         * clearAll and clearDonorId are called.
         */
        fun clearProfile(context: Context){
            val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
            editor.remove("Profile")
            editor.apply()
            }

        }
}
