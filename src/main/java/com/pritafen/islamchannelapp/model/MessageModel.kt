/*
 * A plain holder of a message body with fromAdmin and loader flags.
 */
package com.pritafen.islamchannelapp.model

class MessageModel(val body: String, val fromAdmin: Boolean, val loader: Boolean)
