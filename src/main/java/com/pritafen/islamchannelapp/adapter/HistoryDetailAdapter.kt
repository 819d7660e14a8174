/*
 * Binds a list of CharityData records into detail rows with a labelled value, an amount and a
 * coloured status text. onBindViewHolder picks the label string and the matching attribute by
 * listType, then sets amount and status the same way for every row. Unlike the history list, the
 * status colours the text rather than a background, and the rows have no click handling.
 */
package com.pritafen.islamchannelapp.adapter

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.pritafen.islamchannelapp.R
import com.pritafen.islamchannelapp.dformat
import com.pritafen.islamchannelapp.model.campaignModels.CharityData
import java.util.Locale

/**
 * If listType is 0, the row shows the campaign label with donation_for. Otherwise it shows the date
 * label with planned_at. The amount always comes from donation_amount.
 */
class HistoryDetailAdapter(val list: ArrayList<CharityData>, val listType: Int) :
    RecyclerView.Adapter<HistoryDetailAdapter.ViewHolder>() {

    /**
     * Holds the four text views, found once per inflated row.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val txtDate: TextView = itemView.findViewById(R.id.txtDate)
        val txtAmount: TextView = itemView.findViewById(R.id.txtAmount)
        val txtStatus: TextView = itemView.findViewById(R.id.txtStatus)
        val txtName: TextView = itemView.findViewById(R.id.txtName)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(
            R.layout.item_history_detail, parent, false
        )
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    @SuppressLint("SetTextI18n", "ResourceAsColor")
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val context = holder.itemView.context
if (listType==0) {
    // txtName holds the label string and txtDate holds the value, even when that value is
    // donation_for rather than a date.
    holder.txtName.text = context.getString(R.string.campaign_name)
    holder.txtDate.text = list[position].attributes?.donation_for
}else{
    holder.txtName.text = context.getString(R.string.date)
    holder.txtDate.text = list[position].attributes?.planned_at
}
        holder.txtAmount.text = "£" + dformat().format(list[position].attributes?.donation_amount)
        val status = list[position].attributes?.status
        // Only the first character is uppercased; a null status leaves the text empty.
        holder.txtStatus.text = status?.capitalize(Locale.ROOT)

        // The status is lowercased before matching, so "Active" and "ACTIVE" both turn green. A
        // null status skips lowercase and reaches the else branch.
        when (status?.lowercase(Locale.getDefault())) {
            "active" -> {
                holder.txtStatus.setTextColor(ContextCompat.getColor(context, R.color.green))
            }
            "pending" -> {
                holder.txtStatus.setTextColor(ContextCompat.getColor(context, R.color.orange))
            }
            "require_confirmation" -> {
                // require_confirmation is gray, the same as any unknown status.
                holder.txtStatus.setTextColor(ContextCompat.getColor(context, R.color.gray))
            }
            "failed" -> {
                holder.txtStatus.setTextColor(ContextCompat.getColor(context, R.color.failColor))
            }

            "done" -> {
                holder.txtStatus.setTextColor(ContextCompat.getColor(context, R.color.green))
            }

            "canceled" -> {
                holder.txtStatus.setTextColor(ContextCompat.getColor(context, R.color.failColor))
            }
            "waiting" -> {
                holder.txtStatus.setTextColor(ContextCompat.getColor(context, R.color.orange))
            }
         else ->   holder.txtStatus.setTextColor(ContextCompat.getColor(context, R.color.gray))

        }
    }
}
