/*
 * Shows a row of donation amounts as pound-prefixed buttons and highlights the one at selectedPos.
 * Each bind styles its row from selectedPos. A tap reports the row position to clickHandler and
 * then stores it as the new selectedPos.
 */
package com.pritafen.islamchannelapp.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.pritafen.islamchannelapp.R

class DonateAmountAdapter(val list : ArrayList<String>, private val clickHandler : RecyclerViewOnClick, var selectedPos : Int) :
    RecyclerView.Adapter<DonateAmountAdapter.DonateHolder>() {


    class DonateHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val txtAmount: TextView = itemView.findViewById(R.id.txtAmount)

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DonateHolder {
        val view = LayoutInflater.from(parent.context).inflate(
            R.layout.item_list_donate_amount, parent, false
        )
        return DonateHolder(view)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: DonateHolder, position: Int) {
        var context = holder.itemView.context
        // The string is shown as given after the pound sign, so "10" becomes "£10"; no number
        // formatting happens here.
        holder.txtAmount.text = "£"  + list[position]
        holder.itemView.setOnClickListener {
            clickHandler.onItemClick(position)
            // This is set after the callback, so inside onItemClick selectedPos still holds the
            // previous choice.
            selectedPos = position
        }


        // Both branches set background and text colour, so a recycled row never keeps another
        // row's highlight.
        if(position==selectedPos){
           holder.txtAmount.background = ContextCompat.getDrawable(context, R.drawable.button_pink_for_amount)
            holder.txtAmount.setTextColor(ContextCompat.getColor(context,R.color.white))
        }else{
            holder.txtAmount.background = ContextCompat.getDrawable(context, R.drawable.black_border)
            holder.txtAmount.setTextColor(ContextCompat.getColor(context,R.color.black))
        }
    }
}
