// Stand-in for Firebase Analytics (no Google backend here): logged events are kept in memory, in
// order, and written to the log.
package com.google.firebase.analytics

import android.os.Bundle
import android.util.Log

class FirebaseAnalytics internal constructor() {

    /** Every event logged so far: name and parameters. */
    val loggedEvents: MutableList<Pair<String, Bundle?>> = mutableListOf()

    fun logEvent(name: String, params: Bundle?) {
        loggedEvents.add(name to params?.let { Bundle(it) })
        Log.i("FirebaseAnalyticsStandIn", "event $name ${params?.keySet()?.associateWith { params.get(it) } ?: ""}")
    }

    object Event {
        const val SELECT_ITEM = "select_item"
    }

    object Param {
        const val CONTENT_TYPE = "content_type"
        const val ITEM_ID = "item_id"
        const val ITEM_NAME = "item_name"
    }

    internal companion object {
        val instance = FirebaseAnalytics()
    }
}
