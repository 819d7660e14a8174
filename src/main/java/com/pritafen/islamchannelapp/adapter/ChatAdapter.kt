/*
 * Shows chat messages in a RecyclerView with two layouts: messages flagged fromAdmin use the reply
 * layout, and all others use the user's own-message layout. getItemViewType picks 1 or 2 from that
 * flag, and onCreateViewHolder inflates the matching layout. onBindViewHolder checks the flag
 * again to fill in the text. Own messages can also show a progress bar while their loader flag is
 * set.
 */
package com.pritafen.islamchannelapp.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.pritafen.islamchannelapp.R
import com.pritafen.islamchannelapp.model.MessageModel

import java.util.ArrayList

class ChatAdapter(val data: ArrayList<MessageModel>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val replyViewType = 1
    private val senderViewType = 2

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Any view type other than 1 gets the own-message layout, so 2 works only as the default.
        return if (viewType == replyViewType) {
            val view =
                LayoutInflater.from(parent.context).inflate(R.layout.item_reply_message, parent, false)
            ReplyViewHolder(view)
        } else {
            val view =
                LayoutInflater.from(parent.context).inflate(R.layout.item_my_message, parent, false)
            MyViewHolder(view)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (data[position].fromAdmin)
            // Each bind wraps the existing item view in a fresh holder, which repeats its
            // findViewById lookups. The flag must match the one getItemViewType saw, so that the
            // layout has the views the holder expects.
            ReplyViewHolder(holder.itemView).bind(position)
        else
            MyViewHolder(holder.itemView).bind(position)
    }

    override fun getItemCount(): Int {
        return data.size
    }

    override fun getItemViewType(position: Int): Int {
        return if (data[position].fromAdmin)
            replyViewType
        else
            senderViewType
    }

    inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val message: TextView = itemView.findViewById<TextView>(R.id.msg)
        private val progress:ProgressBar=itemView.findViewById(R.id.progress);
        fun bind(position: Int) {
            message.text = data[position].body
            if (data[position].loader) {
                progress.visibility= View.VISIBLE
            } else {
                progress.visibility= View.GONE
            }
        }
    }

    inner class ReplyViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        val message: TextView = itemView.findViewById<TextView>(R.id.msg)
        fun bind(position: Int) {
            message.text = data[position].body
        }
    }
}
