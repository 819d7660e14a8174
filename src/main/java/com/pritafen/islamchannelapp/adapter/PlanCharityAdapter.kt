/*
 * Shows donation options in a RecyclerView; each row has a name, a price prefixed with a pound
 * sign, a logo loaded with Glide, and a zakat icon when the option is marked zakat applicable.
 * priceList and checkClick are read at the same adapter position, so checkClick must have at least
 * as many entries as priceList. A row tap first reports the position to the RecyclerViewOnClick
 * handler. It then asks for a full rebind and updates checkClick so that at most one entry stays
 * true.
 */
package com.pritafen.islamchannelapp.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.pritafen.islamchannelapp.R
import com.pritafen.islamchannelapp.model.campaignModels.DonationModel

class PlanCharityAdapter(
    val context: Context,
    var priceList: ArrayList<DonationModel>,
    private val clickHandler: RecyclerViewOnClick,
    var checkClick: ArrayList<Boolean>,
) :
    RecyclerView.Adapter<PlanCharityAdapter.ViewHolder>() {

    /**
     * Caches the row's views once per inflated layout, so that binding does not have to look them
     * up again.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val title: TextView = itemView.findViewById(R.id.title)
        val txtPrice: TextView = itemView.findViewById(R.id.txtPrice)
        val charityIcon: ImageView = itemView.findViewById(R.id.icon)
        val zakatIcon: ImageView = itemView.findViewById(R.id.zakatIcon)

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view: View =
            LayoutInflater.from(parent.context).inflate(R.layout.item_selected_charity, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.itemView.apply {
            val context = holder.itemView.context

            // The icon is shown only when the flag is exactly true; a false or missing value from
            // any null link in the chain hides it.
            if (priceList[position].data?.attributes?.zakat_applicable == true) {
                holder.zakatIcon.visibility = View.VISIBLE
            } else {
                holder.zakatIcon.visibility = View.GONE
            }
            Glide.with(context)
                .load(priceList[position].data?.relationships?.logo?.attributes?.logo_url)
                .into(holder.charityIcon)



            // The price is joined to the pound sign as text, so a price of 5 shows as "£5".
            holder.txtPrice.text = "£" + priceList[position].price
            holder.title.text = priceList[position].data?.attributes?.name
            // The listener captures the position at bind time; the handler gets that index, not a
            // fresh lookup.
            holder.itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    clickHandler.onItemClick(position)
                    notifyDataSetChanged()

                    // Only one item can be checked; clicking a checked item clears the selection
                    if (!checkClick[position]) {
                        // Selecting an unchecked row clears every entry first, so with [false,
                        // true, false] a tap on row 0 gives [true, false, false].
                        for (c in 0 until checkClick.size) {
                            checkClick[c] = false
                        }
                        checkClick[position] = true
                    } else {
                        // Tapping the row that is already checked clears all entries, so [false,
                        // true, false] with a tap on row 1 becomes all false.
                        for (c in 0 until checkClick.size) {
                            checkClick[c] = false
                        }
                        checkClick[position] = false
                    }

                }

            })

        }


    }

    override fun getItemCount(): Int {
        return priceList.size
    }
}
