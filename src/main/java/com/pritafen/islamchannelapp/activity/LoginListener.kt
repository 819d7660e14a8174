/*
 * Single-method callback that implementers use to react to a login.
 */
package com.pritafen.islamchannelapp.activity

public interface LoginListener {
    fun onLogin()
}
