/*
 * Full-screen dialog that lets the user pick a new donation amount and sends it, with the record
 * id, to the donation update endpoint. The amount comes either from eight preset values in a
 * four-column grid or from a typed price field. Both inputs write the shared amount field and each
 * clears the other's highlight, so only the latest choice counts. Confirm sends only when amount
 * is non-zero; a successful reply dismisses the dialog, shows a toast and finishes the hosting
 * activity. The top-level progressDialog is replaced with a new instance in onCreate and is shown
 * while the request runs.
 */
package com.pritafen.islamchannelapp.dialogs

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pritafen.islamchannelapp.R
import com.pritafen.islamchannelapp.activity.DonationHistoryActivity
import com.pritafen.islamchannelapp.adapter.DonateAmountAdapter
import com.pritafen.islamchannelapp.adapter.RecyclerViewOnClick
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
 * id is force-unwrapped when Confirm sends, so it must be non-null by then. The context must be a
 * DonationHistoryActivity, because a successful update casts it to that type and finishes it.
 */
class ChangeAmountDialog(context: Context, var id: Int?) : Dialog(context), RecyclerViewOnClick {
    /**
     * Amount in whole units; 0 means nothing is chosen, and Confirm then only shows the
     * charity-amount toast.
     */
    var amount = 0
    val mContext = context
    private lateinit var adapter: DonateAmountAdapter
    private lateinit var donationEndpoints: DonationEndpoints

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_change_amount)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window?.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT
        )
        setCancelable(false)
        setCanceledOnTouchOutside(false)
        donationEndpoints = Api(mContext).donationEndpoints()
        progressDialog = ProgressDialog(mContext)
        // Presets are held as strings for the adapter; onItemClick turns the tapped one back into
        // a number with toInt, so position 4 gives 100.
        val numbersList = arrayListOf<String>("10", "20", "30","50","100","150","200","300")
        findViewById<RecyclerView>(R.id.rvAmountList).layoutManager = GridLayoutManager(mContext,4)
        // A selected position of -1 starts the grid with no preset highlighted.
        adapter = DonateAmountAdapter(numbersList, this, -1)
        findViewById<RecyclerView>(R.id.rvAmountList).adapter = adapter

        findViewById<Button>(R.id.btnConfirm).setOnClickListener {
            if(amount!=0) {
                progressDialog.show()
                donationEndpoints.updateAmount(
                    DonationEndpoints.UpdateAmount(
                        id!!,amount
                    )
                ).enqueue(object : CustomCallBack<ResponseBody>(mContext) {
                    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                        super.onResponse(call, response)
                        progressDialog.dismiss()
                        if (response.isSuccessful) {
                            dismiss()
                            CustomToastMessage(
                                mContext,
                                mContext.getString(R.string.subsription_updated),
                                true
                            )
                            (mContext as DonationHistoryActivity).finish()
                        } else {
                            showErrorMessage(mContext, response.errorBody()?.charStream()!!)
                        }
                    }
                })
            }
            else{
                CustomToastMessage(mContext, mContext.getString(R.string.charity_amount), false)
            }
        }
        findViewById<TextView>(R.id.btnBack).setOnClickListener {
            dismiss()
        }
        // Tapping the custom-amount row focuses the price field and asks for the soft keyboard, so
        // the whole row acts as the touch target for typing.
        findViewById<LinearLayout>(R.id.linear2).setOnClickListener {
            findViewById<EditText>(R.id.edtPrice).requestFocus()
            (mContext.getSystemService(
                    Context.INPUT_METHOD_SERVICE
                ) as InputMethodManager).showSoftInput(
                    findViewById<EditText>(R.id.edtPrice),
                    InputMethodManager.SHOW_IMPLICIT
                )
        }
        findViewById<EditText>(R.id.edtPrice).addTextChangedListener(object: TextWatcher {
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }
            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }
            override fun afterTextChanged(editable: Editable?) {
                // Empty text or a leading zero resets the input: typing "07" clears the field and
                // sets amount back to 0. Typing "25" sets amount to 25, removes the preset
                // highlight and makes the custom row fully opaque. The clear call fires this
                // watcher again with empty text, which takes the same else branch.
                if(editable!=null&&!editable.isEmpty()&&!editable.toString().startsWith("0")){
                    amount = editable.toString().toInt()
                    if(amount>0) {
                        adapter.selectedPos = -1
                        adapter.notifyDataSetChanged()
                    }
                    findViewById<LinearLayout>(R.id.linear2).alpha = 1f
                }
                else{
                    editable?.clear()
                    amount=0
                    findViewById<LinearLayout>(R.id.linear2).alpha = 0.5f
                }
            }
        })
    }



    override fun onItemClick(position: Int) {
            // Clearing first matters: it runs afterTextChanged, which sets amount to 0 and dims
            // the custom row. The preset value assigned below then replaces that zero.
            findViewById<EditText>(R.id.edtPrice).text.clear()
                adapter.selectedPos = position
                adapter.notifyDataSetChanged()

            amount = adapter.list[position].toInt()
            findViewById<LinearLayout>(R.id.linear2).alpha = 0.5f
    }
}
