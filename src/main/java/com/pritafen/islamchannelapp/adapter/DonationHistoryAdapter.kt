/*
 * Binds donation history records into rows showing charity name, amount, date and a coloured
 * status button. onCreateViewHolder inflates the row layout, and onBindViewHolder fills it from
 * the CharityData at that position, choosing fields by historyType. Taps on the row or on the
 * status button both go to clickHandler with the row position, so the caller decides what a tap
 * opens.
 */
package com.pritafen.islamchannelapp.adapter

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.pritafen.islamchannelapp.R
import com.pritafen.islamchannelapp.dformat
import com.pritafen.islamchannelapp.model.campaignModels.CharityData
import java.util.Locale

/**
 * historyType picks the data shape. 0 reads donation_amount and charity_name from attributes. Any
 * other value reads amount, and takes the name from the related charity.
 */
class DonationHistoryAdapter(
    val list: ArrayList<CharityData>,
    private val clickHandler: RecyclerViewOnClick,
    val historyType: Int
) :
    RecyclerView.Adapter<DonationHistoryAdapter.ViewHolder>() {

    /**
     * Looks up the four views once per inflated row, so binding only sets their content.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val charityName: TextView = itemView.findViewById(R.id.charityName)
        val txtAmount: TextView = itemView.findViewById(R.id.txtAmount)
        val txtDate: TextView = itemView.findViewById(R.id.txtDate)
        val btnStatus: Button = itemView.findViewById(R.id.btnStatus)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(
            R.layout.item_list_donation_history, parent, false
        )
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return list.size
    }


    @SuppressLint("SetTextI18n", "ResourceAsColor")
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val context = holder.itemView.context

        // Both branches set the same two views, so a recycled row never shows the other shape's
        // name or amount.
        if (historyType == 0) {
            holder.txtAmount.text = "£" + dformat().format(list[position].attributes?.donation_amount)
            holder.charityName.text = list[position].attributes?.charity_name
        } else {
            holder.txtAmount.text = "£" + dformat().format(list[position].attributes?.amount)
            holder.charityName.text = list[position].relationships?.charity?.attributes?.name
        }

        // Keep only the date part of the timestamp
        val date = list[position].attributes?.created_at!!.split(" ")

        // created_at must be non-null, since the !! above throws otherwise. Only the text before
        // the first space is shown, so "A B" shows "A"; with no space the whole value is shown.
        holder.txtDate.text = date[0]


        val status = list[position].attributes?.status
        // Only the first character is uppercased, so "pending" shows "Pending" and
        // "require_confirmation" shows "Require_confirmation". A null status leaves the button
        // text empty.
        holder.btnStatus.text = status?.capitalize(Locale.ROOT)

        // Matching is exact and case-sensitive. A status not listed, or null, falls to gray, so a
        // recycled button never keeps the previous row's colour.
        when (status) {
            "active" -> {
                // Statuses fall into four colours: active and done are green, pending and waiting
                // are orange, failed and canceled use failColor, and require_confirmation is gray
                // like the fallback.
                holder.btnStatus.setBackgroundColor(ContextCompat.getColor(context, R.color.green))
            }
            "done" -> {
                holder.btnStatus.setBackgroundColor(ContextCompat.getColor(context, R.color.green))
            }

            "pending" -> {
                holder.btnStatus.setBackgroundColor(ContextCompat.getColor(context, R.color.orange))
            }
            "require_confirmation" -> {
                holder.btnStatus.setBackgroundColor(ContextCompat.getColor(context, R.color.gray))
            }
            "failed" -> {
                holder.btnStatus.setBackgroundColor(ContextCompat.getColor(context, R.color.failColor))
            }
            "canceled" -> {
                holder.btnStatus.setBackgroundColor(ContextCompat.getColor(context, R.color.failColor))
            }
            "waiting" -> {
                holder.btnStatus.setBackgroundColor(ContextCompat.getColor(context, R.color.orange))
            }
            else -> holder.btnStatus.setBackgroundColor(ContextCompat.getColor(context, R.color.gray))
        }

        holder.itemView.setOnClickListener {
            clickHandler.onItemClick(position)
        }
        // The Button takes its own taps rather than passing them to the row, so it needs its own
        // listener to report the same position.
        holder.btnStatus.setOnClickListener {
            clickHandler.onItemClick(position)
        }
    }
}
