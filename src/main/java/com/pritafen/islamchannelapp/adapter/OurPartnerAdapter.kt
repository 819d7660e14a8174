/*
 * Fills one list row per charity with its logo, which Glide loads from logo_url, and its
 * description text. The layout inflated for each new row is item_list_our_partner, and the list
 * size gives the row count.
 */
package com.pritafen.islamchannelapp.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.pritafen.islamchannelapp.R
import com.pritafen.islamchannelapp.model.campaignModels.CharityData

class OurPartnerAdapter(val list: ArrayList<CharityData>) :
    RecyclerView.Adapter<OurPartnerAdapter.ViewHolder>() {

    class ViewHolder(itemView:View):RecyclerView.ViewHolder(itemView) {
        val logo: ImageView = itemView.findViewById(R.id.logo)
        val charityDefn: TextView = itemView.findViewById(R.id.charityDefn)
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): ViewHolder {
        val view=LayoutInflater.from(parent.context).inflate(R.layout.item_list_our_partner,parent,false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
         // When attributes is missing, the safe calls hand null to both the image load and the
         // text.
         Glide.with(holder.itemView.context).load(list[position].attributes?.logo_url).into(holder.logo)
         holder.charityDefn.text=list[position].attributes?.description
    }

    override fun getItemCount(): Int {
       return list.size
    }
}
