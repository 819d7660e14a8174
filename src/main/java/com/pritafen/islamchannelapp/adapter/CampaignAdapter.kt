/*
 * Shows charity campaigns as a RecyclerView of cover images, each loaded from its URL with Glide,
 * and reports a tap on an image to the supplied handler by row position, leaving what the tap does
 * to that handler.
 */
package com.pritafen.islamchannelapp.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.pritafen.islamchannelapp.R
import com.pritafen.islamchannelapp.model.campaignModels.CharityData

import java.util.ArrayList

class CampaignAdapter(list: ArrayList<CharityData>, clickHandler: RecyclerViewOnClick): RecyclerView.Adapter<CampaignAdapter.ViewHolder>() {
    val list: ArrayList<CharityData> = list
    private val clickHandler: RecyclerViewOnClick = clickHandler
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_list_campaigns, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        Glide.with(holder.itemView.context).load(list.get(position).attributes?.cover_image_url).into(holder.campaignImage)
        holder.campaignImage.setOnClickListener(object : View.OnClickListener{
            // The listener is replaced on every bind, so a recycled image reports the position it
            // was last bound to.
            override fun onClick(p0: View?) {clickHandler.onItemClick(position)}})
    }

    override fun getItemCount(): Int {
        return list.size
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val campaignImage: ImageView
        init {
            campaignImage = itemView.findViewById(R.id.campaignImage)
        }
    }

}
