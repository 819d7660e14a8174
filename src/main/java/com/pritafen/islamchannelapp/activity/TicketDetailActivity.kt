/*
 * Shows one support ticket's message thread and lets the user reply while the ticket is open.
 * onCreate takes the ticket from the launching intent, fills the header from it, loads the
 * messages from the server and wires the buttons. Sending a reply adds it to the list at once,
 * posts it, and on success reloads the whole thread. The chatAdapter field is shared by both
 * paths, and each successful load replaces it.
 */
package com.pritafen.islamchannelapp.activity

import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import com.pritafen.islamchannelapp.R
import com.pritafen.islamchannelapp.adapter.ChatAdapter
import com.pritafen.islamchannelapp.model.MessageModel
import com.pritafen.islamchannelapp.model.campaignModels.CharitiesModel
import com.pritafen.islamchannelapp.model.campaignModels.CharityData
import com.pritafen.islamchannelapp.network.Api
import com.pritafen.islamchannelapp.network.CustomCallBack
import com.pritafen.islamchannelapp.network.endpoints.TicketEndpoints
import com.pritafen.islamchannelapp.network.endpoints.TicketEndpoints.TicketMessage
import com.pritafen.islamchannelapp.progressDialog
import com.pritafen.islamchannelapp.ui.ProgressDialog
import com.pritafen.islamchannelapp.utils.showErrorMessage
import java.util.ArrayList
import java.util.Locale
import kotlinx.android.synthetic.main.activity_ticket_detail.*
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Response

class TicketDetailActivity : BaseActivity() {
    private lateinit var ticketData: CharityData
    private lateinit var ticketEndpoints: TicketEndpoints
    /**
     * Starts empty. Each successful load swaps in a new adapter, so later sends add to the newest
     * list.
     */
    var chatAdapter = ChatAdapter(ArrayList())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ticket_detail)

        // The intent must carry a "ticketData" extra. Without it the cast fails and the screen
        // cannot open.
        ticketData = intent.extras?.getSerializable("ticketData") as CharityData
        ticketEndpoints = Api(this).ticketEndpoints()
        progressDialog = ProgressDialog(this)

        // ticketData and ticketEndpoints must be set before these calls, because all three read
        // them.
        initFragment()
        showTicket()
        clickEvents()
    }

    private fun initFragment() {
        toolbar_title.text = getString(R.string.my_ticket)

        val linearLayoutManager = LinearLayoutManager(this)
        // stackFromEnd fills rows from the bottom, so a short thread sits next to the input bar.
        linearLayoutManager.stackFromEnd = true
        linearLayoutManager.reverseLayout = false
        rvChat.layoutManager = linearLayoutManager
        rvChat.adapter = chatAdapter

        // capitalize changes only the first letter, so "opened" shows as "Opened". The when below
        // still compares the raw lowercase value.
        txtTitle.text = ticketData.attributes?.subject?.capitalize(Locale.ROOT)
        txtStatus.text = ticketData.attributes?.status?.capitalize(Locale.ROOT)
        // Any status other than these two matches neither branch, and the layout's default colour
        // and enabled state stay.
        when (ticketData.attributes?.status) {
            "opened" -> {
                txtStatus.setTextColor(ContextCompat.getColor(this, R.color.green))
                rlBottom.isEnabled = true
                rlBottom.alpha = 1.0f
                edtSendMessage.isEnabled = true
            }
            "closed" -> {
                txtStatus.setTextColor(ContextCompat.getColor(this, R.color.failColor))
                rlBottom.isEnabled = false
                rlBottom.alpha = 0.5f
                edtSendMessage.isEnabled = false
            }
        }

        val createdAt = ticketData.attributes?.created_at!!
        // Keeps only the text before the first space, so a "<date> <time>" value shows just its
        // date part. A value with no space is shown whole.
        txtDate.text = createdAt.split(" ")[0]
    }

    private fun clickEvents() {
        btnSend.setOnClickListener {
            // Messages that are empty or only whitespace are ignored.
            if (edtSendMessage.text.toString().isNotBlank())
                sendNewMessage(edtSendMessage.text.toString())
        }

        toolbar2.setNavigationOnClickListener {
            onBackPressed()
        }
    }

    private fun sendNewMessage(msg: String) {
        // The list starts empty, so a message can be sent before the thread has loaded or after
        // its load failed. The message is shown at once, loader on, before the server confirms it.
        chatAdapter.data.add(
            MessageModel(
                edtSendMessage.text.toString(),
                fromAdmin = false,
                loader = true
            )
        )
        chatAdapter.notifyDataSetChanged()
        rvChat.scrollToPosition(chatAdapter.data.size - 1)
        // Clearing the field is safe here, because the message object was built above and msg
        // already holds the text for the request.
        edtSendMessage.text.clear()

        val call = ticketEndpoints.sendNewMessage(TicketMessage(ticketData.id!!, msg))
        call.enqueue(object : CustomCallBack<ResponseBody>(this) {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                super.onResponse(call, response)
                if (response.isSuccessful) {
                    // Reloads the whole thread so the server's copy, with loader false, replaces
                    // the locally added message.
                    showTicket()
                } else {
                    // The server's error body text is shown. The locally added message stays with
                    // its loader on.
                    showErrorMessage(this@TicketDetailActivity, response.errorBody()?.charStream()!!)
                }
            }
        })
    }

    private fun showTicket() {
        val call = ticketEndpoints.showTicket(ticketData.id.toString())
        call.enqueue(object : CustomCallBack<CharitiesModel>(this) {
            override fun onResponse(call: Call<CharitiesModel>, response: Response<CharitiesModel>) {
                super.onResponse(call, response)
                if (response.isSuccessful) {
                    val list = ArrayList<MessageModel>()
                    // Rows keep the server's order, and each takes its body and from_admin flag.
                    response.body()?.data!!.forEach {
                        list.add(
                            MessageModel(
                                it.attributes?.body!!,
                                it.attributes!!.from_admin!!,
                                loader = false
                            )
                        )
                    }
                    // Replacing the adapter, not editing its list, drops any message added
                    // locally. A failed load leaves the current list as it is.
                    chatAdapter = ChatAdapter(list)
                    rvChat.adapter = chatAdapter
                }
            }
        })
    }
}
