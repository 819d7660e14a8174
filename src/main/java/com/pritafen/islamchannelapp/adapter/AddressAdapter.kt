package com.pritafen.islamchannelapp.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.pritafen.islamchannelapp.R

/**
 * One row per address, of which one can be checked like a radio button. filteredList is what is
 * shown; lastCheckedPosition indexes it, and -1 means nothing is checked.
 */
class AddressAdapter(val list: ArrayList<String>) :
    RecyclerView.Adapter<AddressAdapter.ViewHolder>(), Filterable {

    private var filteredList: ArrayList<String> = ArrayList(list)
    var lastCheckedPosition: Int = -1

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val txtAddress: TextView = itemView.findViewById(R.id.txtAddress)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_address, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val context = holder.itemView.context
        holder.txtAddress.text = filteredList[position]
        holder.itemView.setOnClickListener {
            lastCheckedPosition = holder.adapterPosition
            notifyDataSetChanged()
        }

        // Both branches set background and text colour, so a recycled row never keeps another
        // row's look.
        if (position == lastCheckedPosition) {
            holder.txtAddress.background = ContextCompat.getDrawable(context, R.drawable.button_pink_for_amount)
            holder.txtAddress.setTextColor(ContextCompat.getColor(context, R.color.white))
        } else {
            holder.txtAddress.background = ContextCompat.getDrawable(context, R.drawable.black_border)
            holder.txtAddress.setTextColor(ContextCompat.getColor(context, R.color.black))
        }
    }

    override fun getItemCount(): Int {
        return filteredList.size
    }

    /**
     * The checked address, or "" when nothing is checked.
     */
    fun getText(): String {
        return if (lastCheckedPosition != -1) filteredList[lastCheckedPosition] else ""
    }

    /**
     * Keeps the addresses containing the search text, ignoring case; an empty text shows them
     * all. A checked address stays checked while it is still shown.
     */
    override fun getFilter(): Filter {
        return object : Filter() {
            override fun performFiltering(constraint: CharSequence?): FilterResults {
                val search = constraint?.toString()?.trim() ?: ""
                val result = if (search.isEmpty()) {
                    ArrayList(list)
                } else {
                    ArrayList(list.filter { it.contains(search, true) })
                }
                return FilterResults().apply {
                    values = result
                    count = result.size
                }
            }

            @Suppress("UNCHECKED_CAST")
            override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
                val checked = getText()
                filteredList = results?.values as ArrayList<String>
                lastCheckedPosition = if (checked.isEmpty()) -1 else filteredList.indexOf(checked)
                notifyDataSetChanged()
            }
        }
    }
}
