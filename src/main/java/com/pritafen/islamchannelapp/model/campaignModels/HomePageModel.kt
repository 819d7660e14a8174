/*
 * Caches a HomeDataModel as JSON in the default SharedPreferences under the key HomePageData.
 * saveToResponse turns the whole object into JSON with Gson and stores it, and getHomePageData
 * parses it back, so reads return null until a save has happened.
 */
package com.pritafen.islamchannelapp.model.campaignModels

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import com.google.gson.Gson
import java.io.Serializable

class HomePageModel(

    val data: HomeDataModel? = null

) : Serializable {

    companion object {


        /**
         * Returns null when the key is missing, when the stored string is empty, or when Gson
         * throws while parsing. In the last case the exception is only printed.
         */
        fun getHomePageData(context: Context): HomePageModel? {
            val preferences: SharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(context)
            val json = preferences.getString("HomePageData", null)
            if (json == null) {

                return null
            }
            if (json.isNotEmpty()) {
                var homePageModel: HomePageModel? = null
                try {
                    val gson = Gson()
                    homePageModel = gson.fromJson(json, HomePageModel::class.java)

                } catch (e: Exception) {

                    e.printStackTrace()
                }
                return homePageModel
            }
            return null
        }


    }
    fun saveToResponse(context: Context) {

        val preferences: SharedPreferences =
            PreferenceManager.getDefaultSharedPreferences(context)
        val editor: SharedPreferences.Editor = preferences.edit()
        val gson = Gson()
        val json: String = gson.toJson(this)
        editor.putString("HomePageData", json)
        // apply writes to disk in the background, but a following getHomePageData sees the new
        // value at once.
        editor.apply()
    }

}
