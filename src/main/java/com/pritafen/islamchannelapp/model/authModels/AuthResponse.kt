/*
 * Persists an auth response as a single Gson JSON string under the preference key "AuthResponse"
 * and reads it back. saveToSharedPrefs writes it, and getFromSharedPrefs parses it back or returns
 * null. clearAll deletes it and can also announce a logout, and all three methods must use the
 * same key string.
 */
package com.pritafen.islamchannelapp.model.authModels

import android.content.Context
import android.content.Intent
import android.preference.PreferenceManager
import com.google.gson.Gson
import java.io.Serializable

/**
 * Auth Response, stored as JSON in the default shared preferences
 */
data class AuthResponse(
    val errors: ArrayList<ResponseError?>?,
    val message: String,
    val data : AuthData?,
    val user_name: String?,
    val last_name: String?,
    val token: String?
) : Serializable {

    fun saveToSharedPrefs(context: Context)
    {
        val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
        editor.putString("AuthResponse", Gson().toJson(this))
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a read made right after this sees the new value.
        editor.apply()
    }

    companion object
    {
        fun getFromSharedPrefs(context: Context?): AuthResponse?
        {
            val jsonString = PreferenceManager.getDefaultSharedPreferences(context).getString("AuthResponse", null)
            // A key that was never saved gives null, and an empty string is treated the same way,
            // as no stored response.
            if (jsonString!=null && jsonString.isNotEmpty())
            {
                try
                {
                    // Malformed JSON makes Gson throw, and the catch below turns that into null
                    // instead of a crash.
                    return  Gson().fromJson(jsonString, AuthResponse::class.java)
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

        fun clearAll(context: Context, notifyLogout: Boolean)
        {
            val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
            editor.remove("AuthResponse")
            editor.apply()

            // The broadcast is sent only after the key is removed, so receivers of AUTH_UPDATE_UI
            // with LOGOUT=true find no stored response.
            if (notifyLogout) {
                val intent = Intent()
                intent.action = "AUTH_UPDATE_UI"
                intent.putExtra("LOGOUT", true)
                context.sendBroadcast(intent)
            }
        }
    }
}
