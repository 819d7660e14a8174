package com.pritafen.islamchannelapp.activity

import androidx.appcompat.app.AppCompatActivity

/**
 * Common parent of the app's screens. It is an AppCompatActivity, so subclasses get the support
 * Toolbar, AppCompat theming and FragmentActivity (dialogs and sign-in flows cast the screen to
 * FragmentActivity). Subclasses call the usual super lifecycle methods; nothing else is shared.
 */
open class BaseActivity : AppCompatActivity()
