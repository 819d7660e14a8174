/*
 * Full-screen informational dialog with a transparent window background that can be closed only by
 * its single button, since back-key cancelling and outside touches are turned off.
 */
package com.pritafen.islamchannelapp.dialogs

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import com.pritafen.islamchannelapp.R

class InfoDialog(context: Context) : Dialog(context) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The title is removed before setContentView because Android requires window features to
        // be requested before content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.info_dialog)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
        setCancelable(false)
        setCanceledOnTouchOutside(false)

        findViewById<Button>(R.id.alertButton).setOnClickListener {
            dismiss()
        }
    }
}
