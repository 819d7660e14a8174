/*
 * Shows a full-screen picker over the given list of strings that cannot be cancelled, with a
 * search field that filters the list as the user types. Results are exposed through public fields,
 * not a callback. Once the dialog closes, the caller reads isContinueClicked and, if a row was
 * checked, position and text. When OK is pressed with nothing checked, position stays -1 and text
 * stays empty.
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
import android.widget.Button
import android.widget.EditText
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pritafen.islamchannelapp.R
import com.pritafen.islamchannelapp.adapter.AddressAdapter

class AddressDialog(val mContext: Context, val list : ArrayList<String>) : Dialog(mContext) {

    /**
     * Copied from the adapter's lastCheckedPosition only when OK is pressed with a row checked; -1
     * means no selection.
     */
    var position : Int= -1
    var text = ""
    var isContinueClicked = false

    lateinit var adapter : AddressAdapter


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.address_dialog)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window?.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT
        )

        setCancelable(false)
        setCanceledOnTouchOutside(false)

        findViewById<RecyclerView>(R.id.rvAddress).layoutManager = LinearLayoutManager(mContext)
        adapter = AddressAdapter(list)
        findViewById<RecyclerView>(R.id.rvAddress).adapter = adapter


        findViewById<Button>(R.id.ok).setOnClickListener {
            isContinueClicked = true
            dismiss()
            // The adapter reports -1 when no row is checked; in that case position and text keep
            // whatever values they held before.
            if (adapter.lastCheckedPosition!= -1) {
                position = adapter.lastCheckedPosition
                text = adapter.getText()
            }
        }

        findViewById<Button>(R.id.cancel).setOnClickListener {
            isContinueClicked = false
            dismiss()
        }

        findViewById<EditText>(R.id.edtSearch).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                // Each edit passes the whole current search text to the adapter's Filter, which
                // filters asynchronously and then updates the list.
                adapter.filter.filter(findViewById<EditText>(R.id.edtSearch).text.toString())
            }

        })
    }


}
