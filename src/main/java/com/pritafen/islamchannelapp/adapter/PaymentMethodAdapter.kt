/*
 * Shows a fixed menu of payment options (credit card, Google Pay, PayPal), each label paired with
 * its icon by index. getCount returns the size given by the caller, which must be at most three
 * because there are only three entries. The selected option is drawn fully opaque and the others
 * at half opacity. A click records the new choice, notifies clickHandler and redraws every row.
 */
package com.pritafen.islamchannelapp.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import com.pritafen.islamchannelapp.R

class PaymentMethodAdapter(
        context: Context,
        private val clickHandler: RecyclerViewOnClick,
        var selectedPos: Int,
        val size: Int
) : BaseAdapter() {
    private val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    /**
     * types and icon are parallel arrays: index 0 is credit card, 1 is Google Pay and 2 is PayPal.
     */
    private val types = arrayOf(context.getString(R.string.credit_card), context.getString(R.string.googlePay), context.getString(R.string.paypal))
    private val icon = arrayOf(R.drawable.credit_card_icon,R.drawable.google_pay_icon, R.drawable.paypal_icon)
    override fun getCount(): Int {
        return size
    }

    override fun getItem(p0: Int): Any? {
        return null
    }

    override fun getItemId(p0: Int): Long {
        return 0
    }

    override fun getView(
            position: Int,
            convertView: View?,
            parent: ViewGroup?
    ): View {
        // A fresh row is inflated on every call, and convertView is not reused.
        val view: View = inflater.inflate(R.layout.item_payment_method,parent,false)
        val type = view.findViewById<View>(R.id.text) as TextView
        val imageView = view.findViewById<View>(R.id.card_icon) as ImageView
        type.text = types[position]
        imageView.setImageResource(icon[position])
        if (selectedPos == position) {
            view.alpha = 1f
        }
        else
            view.alpha = .5f
        view.setOnClickListener {
            selectedPos = position
            // -1 is passed instead of the position, so the chosen index is available only through
            // selectedPos.
            clickHandler.onItemClick(-1)
            // Redrawing fades the previous choice and makes the new one opaque.
            notifyDataSetChanged()
        }
        return view
    }

}
