package com.pritafen.islamchannelapp.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import com.pritafen.islamchannelapp.R
import com.pritafen.islamchannelapp.dialogs.AddressDialog
import com.pritafen.islamchannelapp.model.AddressModel
import com.pritafen.islamchannelapp.network.Api
import com.pritafen.islamchannelapp.network.CustomCallBack
import com.pritafen.islamchannelapp.ui.ProgressDialog
import retrofit2.Call
import retrofit2.Response

/**
 * Used on the email and password fields, which take no spaces: a typed or pasted space is
 * removed at once and a short message says why.
 */
fun editTextWatchers(editText: EditText, context: Context) {
    editText.addTextChangedListener(object : TextWatcher {
        override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
        }

        override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
        }

        override fun afterTextChanged(editable: Editable?) {
            // Replacing the text re-enters this watcher with no spaces left, which ends here.
            if (editable != null && editable.any { it.isWhitespace() }) {
                editable.replace(0, editable.length, editable.filterNot { it.isWhitespace() })
                CustomToastMessage(context, context.getString(R.string.no_spaces_allowed), false)
            }
        }
    })
}

/**
 * Shares a short text about the donation through the system chooser. The callers check the
 * storage permission, and ask for it, before calling this.
 */
fun shareDonation(activity: Activity) {
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.share_donation_text, activity.packageName))
    }
    activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share_donation_title)))
}

/**
 * Looks up the addresses of postcode and lets the user pick one in AddressDialog. The picked
 * address is written into target only when the dialog is left with ok and an address checked.
 */
fun openAddressDialog(context: Context, postcode: String, target: EditText) {
    val dialog = ProgressDialog(context)
    dialog.show()
    Api(context).paymentEndpoints()
        .getAddress(postcode, context.getString(R.string.address_api_key))
        .enqueue(object : CustomCallBack<AddressModel>(context) {
            override fun onResponse(call: Call<AddressModel>, response: Response<AddressModel>) {
                super.onResponse(call, response)
                dialog.dismiss()
                if (response.isSuccessful) {
                    val addressDialog = AddressDialog(context, response.body()?.addresses ?: ArrayList())
                    // AddressDialog sets text after dismiss(); the listener runs later, so it sees it.
                    addressDialog.setOnDismissListener {
                        if (addressDialog.isContinueClicked && addressDialog.text.isNotEmpty()) {
                            target.setText(addressDialog.text)
                        }
                    }
                    addressDialog.show()
                } else {
                    showErrorMessage(context, response.errorBody()?.charStream()!!)
                }
            }

            override fun onFailure(call: Call<AddressModel>, t: Throwable) {
                super.onFailure(call, t)
                dialog.dismiss()
            }
        })
}
