/*
 * Asks the user to confirm cancelling the subscription identified by id, then calls the donation
 * API to cancel it. The dialog closes as soon as Cancel is tapped, and the package-level
 * progressDialog covers the request; onCreate assigns it a new instance bound to mContext. On
 * success a toast is shown and the host activity is finished, so mContext must be a
 * DonationHistoryActivity. An error response shows the server's message and leaves the activity
 * open. Back simply closes the dialog.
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
import com.pritafen.islamchannelapp.R
import com.pritafen.islamchannelapp.activity.DonationHistoryActivity
import com.pritafen.islamchannelapp.network.Api
import com.pritafen.islamchannelapp.network.CustomCallBack
import com.pritafen.islamchannelapp.network.endpoints.DonationEndpoints
import com.pritafen.islamchannelapp.progressDialog
import com.pritafen.islamchannelapp.ui.ProgressDialog
import com.pritafen.islamchannelapp.utils.CustomToastMessage
import com.pritafen.islamchannelapp.utils.showErrorMessage
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Response

/**
 * id is passed unchanged to cancelSubscription as the identifier of the subscription to cancel.
 */
class CancelSubscriptionDialog(val mContext: Context, val id : String) : Dialog(mContext) {

    private lateinit var donationEndpoints: DonationEndpoints


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_cancel)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window?.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT
        )

        setCancelable(false)
        setCanceledOnTouchOutside(false)
        donationEndpoints = Api(mContext).donationEndpoints()
        progressDialog = ProgressDialog(mContext)

        findViewById<Button>(R.id.btnCancel).setOnClickListener {
            // The dialog is dismissed before the request starts, so the callbacks touch none of
            // its views and use only mContext and the shared progressDialog.
            dismiss()
            progressDialog.show()
            donationEndpoints.cancelSubscription(id).enqueue(object : CustomCallBack<ResponseBody>(mContext){
                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                    super.onResponse(call, response)
                    progressDialog.dismiss()
                    // Any 2xx status, such as 204 with no body, counts as success.
                    if (response.isSuccessful) {
                        CustomToastMessage(mContext, mContext.getString(R.string.subsription_canceled),  true)
                        (mContext as DonationHistoryActivity).finish()
                    }
                    else {
                        // The server's error text is shown, and the activity stays open so the
                        // user can try again from the list.
                        showErrorMessage(mContext, response.errorBody()?.charStream()!!)
                    }
                }

                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    super.onFailure(call, t)
                    // A transport failure only hides the progress indicator; nothing is shown here
                    // beyond what the base callback does, and retrying requires opening the dialog
                    // again.
                    progressDialog.dismiss()
                }

            })
        }

        findViewById<TextView>(R.id.btnBack).setOnClickListener {
            dismiss()
        }
    }

}
