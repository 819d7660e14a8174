/*
 * Shows the selected charities as a plain list for an AdapterView, each row with the charity's
 * logo, name, zakat marker and price prefixed with the pound sign. Rows come straight from
 * priceList by position. getItem and getItemId carry no data, so callers must work from the
 * position.
 */
package com.pritafen.islamchannelapp.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.pritafen.islamchannelapp.R
import com.pritafen.islamchannelapp.model.campaignModels.DonationModel

import java.util.ArrayList

class CharityAdapter(val context: Context, private var priceList: ArrayList<DonationModel>) : BaseAdapter() {
    private val inflater = (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)


    override fun getCount(): Int {
        return priceList.size
    }

    override fun getItem(p0: Int): Any? {
        return null
    }

    override fun getItemId(p0: Int): Long {
        return 0
    }

    override fun getView(position: Int, view: View?, parent: ViewGroup?): View {
        // A new row is inflated on each call, and the view passed in for reuse is not used.
        var view = inflater.inflate(R.layout.item_selected_charities,parent,false)
        var title = view.findViewById<TextView>(R.id.title)
        var txtPrice=view.findViewById<TextView>(R.id.txtPrice)
        var icon=view.findViewById<ImageView>(R.id.icon)
        var zakatIcon=view.findViewById<ImageView>(R.id.zakatIcon)
        if (priceList.get(position)?.data?.attributes?.zakat_applicable == true) {
            zakatIcon.visibility = View.VISIBLE
        } else {
            zakatIcon.visibility = View.GONE
        }
        Glide.with(context).load(priceList.get(position)?.data?.relationships?.logo?.attributes?.logo_url).into(icon)
        // The price is the string already stored on the model, so a price of "12.50" shows as
        // "£12.50".
        txtPrice.text="\u00a3" + priceList.get(position)?.price
        title.text = priceList.get(position)?.data?.attributes?.name
        return view
    }
}
