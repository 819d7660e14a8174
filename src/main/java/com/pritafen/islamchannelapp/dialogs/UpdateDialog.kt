/*
 * Shows a full-screen dialog that the user cannot cancel, with a message and a button label
 * supplied by the caller. The dialog attaches no click handler to btnYes itself.
 */
package com.pritafen.islamchannelapp.dialogs

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.TextView

import com.pritafen.islamchannelapp.R

class UpdateDialog(context: Context, val message: String?, val btnText: String) : Dialog(context) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.update_dialog)
        window?.let {
            it.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            it.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
        setCancelable(false)
        setCanceledOnTouchOutside(false)
        // message is nullable. A null leaves the TextView showing no text.
        findViewById<TextView>(R.id.msg).text = message
        findViewById<Button>(R.id.btnYes).text = btnText
    }
}
