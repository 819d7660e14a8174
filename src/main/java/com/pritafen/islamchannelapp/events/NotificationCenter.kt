/*
 * Wraps LocalBroadcastManager in static helpers that use each NotificationType's enum name as the
 * broadcast action. addObserver registers a receiver for one type. postNotification builds an
 * Intent with that action and copies the string params in as extras. removeObserver unregisters
 * the receiver from every action it was registered for.
 */
package com.pritafen.islamchannelapp.events

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import java.util.HashMap

class NotificationCenter {

    companion object {
        fun addObserver(context: Context?, notification: NotificationType, responseHandler: BroadcastReceiver?) {
            // Both context and receiver are forced non-null, so passing a null throws a
            // NullPointerException here.
            val localBroadcastManager = LocalBroadcastManager.getInstance(context!!)
            localBroadcastManager.registerReceiver(
                responseHandler!!, IntentFilter(notification.name)
            )
        }

        fun removeObserver(context: Context?, responseHandler: BroadcastReceiver?) {
            val localBroadcastManager = LocalBroadcastManager.getInstance(context!!)
            localBroadcastManager.unregisterReceiver(
                responseHandler!!
            )
        }

        fun postNotification(context: Context?, notification: NotificationType, params: HashMap<String, String>?) {
            // For example, NotificationType.OnLoginSuccess is broadcast with the action
            // "OnLoginSuccess", which matches the IntentFilter built in addObserver.
            val intent = Intent(notification.name)
            // With null params the broadcast goes out with no extras. Each entry otherwise becomes
            // a String extra under its key.
            params?.let {
                for ((key, value ) in it.entries) {
                    intent.putExtra(key, value)
                }
            }
            LocalBroadcastManager.getInstance(context!!).sendBroadcast(intent)
        }
    }
}
