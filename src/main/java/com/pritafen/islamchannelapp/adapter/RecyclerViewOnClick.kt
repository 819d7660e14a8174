/*
 * Lets an adapter report the position of a tapped row.
 */
package com.pritafen.islamchannelapp.adapter

interface RecyclerViewOnClick {
    fun onItemClick(position: Int)
}
