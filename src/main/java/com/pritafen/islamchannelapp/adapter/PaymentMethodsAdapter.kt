/*
 * Supplies rows for a list of saved payment cards, where entry 0 is always shown as a "choose"
 * prompt whatever its data. Every other entry shows a masked number ending in last_four, an MM/YY
 * expiry and a brand icon. Rows are recycled by storing an ItemHolder in each view's tag. The
 * inflater is set in the init block at the end of the class, which runs during construction.
 */
package com.pritafen.islamchannelapp.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.pritafen.islamchannelapp.R
import com.pritafen.islamchannelapp.model.PaymentMethodData

class PaymentMethodsAdapter(val context: Context,var list:ArrayList<PaymentMethodData>) : BaseAdapter() {
    /**
     * Assigned in the init block at the bottom of the class.
     */
    private val inflater: LayoutInflater

    override fun getItem(position: Int): Any {
        return list[position]
    }
    override fun getView(position: Int, row: View?, parent: ViewGroup?): View? {

        // initialize holder and
        // row if null
        val holder: ItemHolder
        var view = row
        // A new row is inflated and its holder cached in the tag, so later reuses of the row read
        // the holder back instead of looking up its views again.
        if (row == null) {

            view = inflater.inflate(R.layout.spinner_item_card, parent, false)

            //inflate the layout and set
            //ID to each textView
            holder = ItemHolder(view)
            view?.setTag(holder)
        } else {

            // recall ViewHolder
            holder = row.tag as ItemHolder
        }
        // Entry 0 is the prompt row, so its card fields are never read.
        if(position==0)
        {
            holder.txtChoose.visibility = View.VISIBLE
            holder.rlCard.visibility = View.GONE

        }else{
            holder.rlCard.visibility = View.VISIBLE
            holder.txtChoose.visibility = View.GONE
            // A one-digit month is padded, so "3" becomes "03".
            var month = list[position].exp_month
            if (month!=null && month.length==1)
                month = "0$month"

            // Characters 2–3 of exp_year give the two-digit year, so "2027" becomes "27" and the
            // text reads "03/27"; a non-null year needs at least four characters.
            holder.txtDate.text = ("$month/"+list[position].exp_year?.substring(2,4))
            holder.txtCardNumber.text = "**** **** **** "+list[position].last_four

            // The brand must match these exact lowercase names, and any other value, including
            // null, gets the default card icon.
            when (list[position].brand) {
                "visa" -> {
                    holder.cardIcon.setImageResource(R.drawable.visa_card)

                }
                "jcb" -> {
                    holder.cardIcon.setImageResource(R.drawable.jcb_card)

                }
                "mastercard" -> {
                    holder.cardIcon.setImageResource(R.drawable.master_card)

                }
                "amex" -> {
                    holder.cardIcon.setImageResource(R.drawable.amex)
                }
                "discover" -> {
                    holder.cardIcon.setImageResource(R.drawable.discover)
                }
                else -> {
                    holder.cardIcon.setImageResource(R.drawable.default_card)
                }
            }
        }
        return view
    }

    override fun getCount(): Int {
        return list.size
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Holds the row's child views, found once when the row is created.
     */
    private class ItemHolder(row: View?) {
        val txtCardNumber:TextView
        val cardIcon:ImageView
        val txtDate:TextView
        val txtChoose:TextView
        val rlCard:RelativeLayout
        init {
            txtCardNumber = row!!.findViewById<View>(R.id.txtCardNumber) as TextView
            cardIcon = row.findViewById<View>(R.id.cardIcon) as ImageView
            txtDate = row.findViewById<View>(R.id.txtDate) as TextView
            txtChoose = row.findViewById<View>(R.id.txtChoose) as TextView
            rlCard = row.findViewById<View>(R.id.rlCard) as RelativeLayout

        }
    }

    /**
     * Runs during construction, after the properties declared above it.
     */
    init {
        inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    }

}
