package com.pritafen.islamchannelapp.events

/**
 * Lists the event kinds whose names NotificationCenter uses as local broadcast actions.
 */
enum class NotificationType {
    OnLoginSuccess
}
