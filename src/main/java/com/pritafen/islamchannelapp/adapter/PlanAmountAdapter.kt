/*
 * Lists dated payment amounts in the insertion order of priceList, whose keys are yyyy-MM-dd dates
 * and whose values are amounts. Each row shows the date as "d MMM" and the amount with a pound
 * sign. A value of 1 at the matching index of positions draws that amount larger, and positions
 * must have at least as many entries as priceList.
 */
package com.pritafen.islamchannelapp.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.pritafen.islamchannelapp.R

import java.text.SimpleDateFormat
import java.util.LinkedHashMap
import java.util.Locale

class PlanAmountAdapter(
    val context: Context,
    private var priceList: LinkedHashMap<String, String>,
    var positions: ArrayList<Int>
) : BaseAdapter() {

    private val inflater =
        context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    override fun getCount(): Int {
        return priceList.values.size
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
        val view: View = inflater.inflate(R.layout.item_list_date, parent, false)
        val textDate = view.findViewById<View>(R.id.txtDate) as TextView
        val txtAmount = view.findViewById<View>(R.id.txtAmount) as TextView
        // Copies the values into an indexable list; because LinkedHashMap keeps insertion order,
        // amounts[i] and dates[i] come from the same entry.
        val amounts = ArrayList(priceList.values)
        txtAmount.text = "£" + amounts[position]

        val inputFormat = SimpleDateFormat("yyyy-MM-dd", Locale("en", "EN"))
        val displayFormat = SimpleDateFormat("d MMM", Locale("en", "EN"))
        val dates = ArrayList(priceList.keys)
        // A key with month 03 and day 05 is shown as "5 Mar".
        textDate.text = displayFormat.format(inputFormat.parse(dates[position]))
        val params: ViewGroup.LayoutParams = txtAmount.layoutParams
        // Converts dp to pixels: at density 2.0, 60 dp gives 60 × 2 + 0.5 = 120.5, which truncates
        // to 120, so the added 0.5 rounds to the nearest pixel.
        val scale = context.resources.displayMetrics.density
        if (positions[position] == 1) {
            params.height = (60 * scale + 0.5f).toInt()
            params.width = (60 * scale + 0.5f).toInt()
        } else {
            params.height = (50 * scale + 0.5f).toInt()
            params.width = (50 * scale + 0.5f).toInt()
        }
        // Assigning the params back applies the new size to the view.
        txtAmount.layoutParams = params
        return view
    }

}
