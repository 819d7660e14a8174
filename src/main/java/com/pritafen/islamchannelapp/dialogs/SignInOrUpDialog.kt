/*
 * Shows a full-screen chooser that cannot be cancelled by back press or outside touch. It closes
 * itself and then opens LoginDialog, RegisterDialog or SubmitEmailDialog, depending on the button
 * pressed, or just closes on btnCancel. The host FragmentActivity is passed on to LoginDialog and
 * RegisterDialog, while SubmitEmailDialog gets only the context.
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
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.pritafen.islamchannelapp.R

class SignInOrUpDialog(context: Context, val requireActivity: FragmentActivity) : Dialog(context) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_sign_in_up)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window?.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT
        )
        setCancelable(false)
        setCanceledOnTouchOutside(false)
        findViewById<TextView>(R.id.btnCancel).setOnClickListener { dismiss() }
        findViewById<Button>(R.id.btnLogin).setOnClickListener {
            // Each button dismisses this chooser before it shows the next dialog, so the chooser
            // and the chosen dialog are never both on screen.
            dismiss()
            LoginDialog(context,requireActivity).show()
        }
        findViewById<Button>(R.id.btnRegister).setOnClickListener {
            dismiss()
            RegisterDialog(context,requireActivity).show()
        }
        findViewById<TextView>(R.id.btnSubmitEmail).setOnClickListener {
            dismiss()
            SubmitEmailDialog(context).show()
        }
    }

}
