/*
 * Binds ticket entries into RecyclerView rows; each entry is a CharityData whose attributes supply
 * the subject, creation text, status and an unread flag. A row shows the subject and status with
 * their first letter uppercased and the creation text up to its first space. It also shows an
 * unread marker when the flag is set and colours the status according to its raw value. Taps go to
 * the RecyclerViewOnClick handler as the row position; the adapter keeps no selection state of its
 * own.
 */
package com.pritafen.islamchannelapp.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.pritafen.islamchannelapp.R
import com.pritafen.islamchannelapp.model.campaignModels.CharityData

import de.hdodenhof.circleimageview.CircleImageView

import java.util.Locale

class TicketsAdapter(var data: ArrayList<CharityData>, private val clickHandler: RecyclerViewOnClick) :
    RecyclerView.Adapter<TicketsAdapter.ViewHolder>() {
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val title: TextView = itemView.findViewById(R.id.title)
        val txtStatus: TextView = itemView.findViewById(R.id.txtStatus)
        val txtDate: TextView = itemView.findViewById(R.id.txtDate)
        val nonRead: CircleImageView = itemView.findViewById(R.id.nonRead)
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view: View =
            LayoutInflater.from(parent.context).inflate(R.layout.item_ticket, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.itemView.apply {
            val context = holder.itemView.context
            // capitalize with Locale.ROOT uppercases only the first character, so "refund request"
            // becomes "Refund request"; a missing subject leaves the text null.
            holder.title.text =
                data[position].attributes?.subject?.capitalize(Locale.ROOT)
            // created_at must be non-null, or the !! throws a NullPointerException. Only the part
            // before the first space is kept, so "a b" shows "a", and text without a space shows
            // whole.
            val date = data[position].attributes?.created_at!!.split(" ")[0]
            holder.txtDate.text = date
            val status = data[position].attributes?.status
            holder.txtStatus.text = status?.capitalize(Locale.ROOT)
            // has_unread_message must be non-null, because the !! throws when attributes or the
            // flag is missing.
            if (data[position].attributes?.has_unread_message!!){
                holder.nonRead.visibility = View.VISIBLE
            }else{
                holder.nonRead.visibility = View.GONE
            }

            // The colour follows the lowercase status before it is capitalized. "opened" is green
            // and "closed" uses failColor. Any other value, including null, falls through to gold.
            when (status) {
                "opened" -> {
                    holder.txtStatus.setTextColor(
                        ContextCompat.getColor(
                            context,
                            R.color.green
                        )
                    )
                }
                "closed" -> {
                    holder.txtStatus.setTextColor(
                        ContextCompat.getColor(
                            context,
                            R.color.failColor
                        )
                    )
                }
                else -> {
                    holder.txtStatus.setTextColor(
                        ContextCompat.getColor(
                            context,
                            R.color.gold
                        )
                    )
                }
            }


            // Only the position is passed on, so the handler has to look the ticket up in data
            // itself.
            holder.itemView.setOnClickListener(object : View.OnClickListener{
                override fun onClick(view: View?) {
                    clickHandler.onItemClick(position)
                }

            })
        }
    }

    override fun getItemCount(): Int {
        return data.size
    }
}
