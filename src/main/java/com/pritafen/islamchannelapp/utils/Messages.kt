package com.pritafen.islamchannelapp.utils

import android.content.Context
import android.widget.Toast
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.Reader

/**
 * Shows message in a Toast. Successes show briefly and failures longer; a null or empty message
 * shows nothing.
 */
@Suppress("FunctionName")
fun CustomToastMessage(context: Context, message: String?, success: Boolean) {
    if (message.isNullOrEmpty()) return
    Toast.makeText(context, message, if (success) Toast.LENGTH_SHORT else Toast.LENGTH_LONG).show()
}

/**
 * Reads an error body and shows it. The field errors are shown one per line when there are any,
 * either as {"errors": {"field": ["text", ...]}} or as a list of {"title", "detail"} entries;
 * otherwise "message" is shown. A body that is not JSON is shown as it is.
 */
fun showErrorMessage(context: Context, reader: Reader) {
    val body = reader.use { it.readText() }
    val message = try {
        val json = JSONObject(body)
        val lines = ArrayList<String>()
        when (val errors = json.opt("errors")) {
            is JSONObject -> errors.keys().forEach { key ->
                when (val texts = errors.opt(key)) {
                    is JSONArray -> for (i in 0 until texts.length()) lines.add(texts.optString(i))
                    null -> {}
                    else -> lines.add(texts.toString())
                }
            }
            is JSONArray -> for (i in 0 until errors.length()) {
                val error = errors.optJSONObject(i) ?: continue
                lines.add(error.optString("detail", error.optString("title")))
            }
        }
        if (lines.isNotEmpty()) lines.joinToString("\n") else json.optString("message", body)
    } catch (e: JSONException) {
        body
    }
    CustomToastMessage(context, message, false)
}
