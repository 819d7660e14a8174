/*
 * Lists a campaign's donation options, each row with a logo, name, description, zakat marker and
 * an amount field. Typing into a row's field writes a formatted price into that row's
 * DonationModel in prices, then calls the click handler with the position so the owner can read
 * the new amount. The logo starts grey-filtered at half opacity. A positive amount clears the
 * filter and brightens the row with a gold title, while a reset dims it again. Each ViewHolder
 * keeps its current TextWatcher so that a rebind can detach it before attaching a new one.
 */
package com.pritafen.islamchannelapp.adapter

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.pritafen.islamchannelapp.R
import com.pritafen.islamchannelapp.dformat
import com.pritafen.islamchannelapp.model.campaignModels.DonationModel

import java.util.ArrayList

class CampaignDetailAdapter(
    val context: Context,
    val clickHandler: RecyclerViewOnClick,
    var prices: ArrayList<DonationModel>
) :
    RecyclerView.Adapter<CampaignDetailAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_campagin_detail, parent, false)
        )
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // zakat_applicable is forced with !!, so each bound row needs data, attributes and that
        // flag set; a null anywhere on the chain throws.
        if (prices[position].data?.attributes?.zakat_applicable!!) {
            holder.zakatIcon.visibility = View.VISIBLE
        } else {
            holder.zakatIcon.visibility = View.GONE
        }
        Glide.with(context).load(prices[position].data?.relationships?.logo?.attributes?.logo_url)
            .into(holder.icon)
        // MULTIPLY with step_grey plus alpha 0.5 gives the idle look, which the watcher undoes
        // once an amount above zero is typed.
        holder.icon.setColorFilter(ContextCompat.getColor(context, R.color.step_grey), android.graphics.PorterDuff.Mode.MULTIPLY)
        holder.icon.alpha=0.5f
        holder.title.text = prices[position].data?.attributes?.name
        holder.txtDefn.text =  prices[position].data?.attributes?.description
        // Tapping anywhere on the row moves focus to its amount field and asks for the soft
        // keyboard, so the whole row acts as the input target.
        holder.linear.setOnClickListener {
            holder.edtPrice.requestFocus();
            val imm =context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(holder.edtPrice, InputMethodManager.SHOW_IMPLICIT)
        }

        // A recycled row drops the watcher of the row it showed before, so typing here writes only
        // this position's price.
        holder.watcher?.let { holder.edtPrice.removeTextChangedListener(it) }
        holder.watcher = object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?, start: Int, count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(editable: Editable?) {
                // Only non-empty text not starting with 0 is parsed. For example, "25" goes this
                // way, while "0" or "05" falls to the reset branch.
                if (!editable.isNullOrEmpty() && !editable.toString().startsWith("0")) {
                    val total = Integer.parseInt(editable.toString())

                    // The model keeps the formatted string, not the integer, and the handler is
                    // called after the write so it reads the updated price.
                    prices[position].price = dformat().format(total)
                    clickHandler.onItemClick(position)
                    // Zero-led text never gets here, so total is at most zero only for negative
                    // input such as "-5". That input takes the dim branch, with its formatted
                    // value already stored.
                    if (total > 0) {
                        Glide.with(context).load(prices[position].data?.relationships?.logo?.attributes?.logo_url)
                            .into(holder.icon)
                        // Clearing the filter and setting alpha to 1 undo the idle look set in
                        // onBindViewHolder.
                        holder.icon.clearColorFilter()
                        holder.linear.alpha = 1f
                        holder.title.setTextColor(ContextCompat.getColor(context, R.color.gold))
                        holder.icon.alpha=1f
                    } else {
                        Glide.with(context).load(prices[position].data?.relationships?.logo?.attributes?.logo_url)
                            .into(holder.icon)
                        holder.linear.alpha = 0.2f
                        holder.title.setTextColor(ContextCompat.getColor(context, R.color.step_grey))
                        holder.icon.setColorFilter(ContextCompat.getColor(context, R.color.step_grey), android.graphics.PorterDuff.Mode.MULTIPLY)
                        holder.icon.alpha=0.5f
                    }
                } else {
                    // Empty input or a leading zero resets the amount
                    editable?.clear()
                    // The reset stores the literal "0.00" rather than going through dformat, and
                    // still notifies the handler so the owner sees the zeroed price.
                    prices[position].price = "0.00"
                    clickHandler.onItemClick(position)
                    holder.linear.alpha = 0.2f
                    Glide.with(context).load(prices[position].data?.relationships?.logo?.attributes?.logo_url)
                        .into(holder.icon)

                    holder.title.setTextColor(ContextCompat.getColor(context, R.color.step_grey))
                    holder.icon.setColorFilter(ContextCompat.getColor(context, R.color.step_grey), android.graphics.PorterDuff.Mode.MULTIPLY)
                    holder.icon.alpha=0.5f
                }

            }
        }
        // Because the previous watcher was removed above, the field carries exactly one watcher,
        // bound to this position.
        holder.edtPrice.addTextChangedListener(holder.watcher)


    }

    /**
     * There is one row per DonationModel. prices is a var, so assigning a new list changes what is
     * shown only once the adapter is notified.
     */
    override fun getItemCount(): Int = prices.size

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val icon: ImageView
        val linear: LinearLayout
        val title: TextView
        val edtPrice: EditText
        val txtDefn: TextView
        val zakatIcon: ImageView
        /**
         * Holds the watcher attached by the last bind so the next bind can remove it; it is null
         * until the first bind.
         */
        var watcher: TextWatcher? = null

        init {
            icon = itemView.findViewById(R.id.icon)
            linear = itemView.findViewById(R.id.linear)
            zakatIcon = itemView.findViewById(R.id.zakat_icon)
            title = itemView.findViewById(R.id.title)
            txtDefn = itemView.findViewById(R.id.txtDefn)
            edtPrice = itemView.findViewById(R.id.edtPrice)
        }
    }
}
