/*
 * A Gson-mapped holder for a latitude and longitude pair and a list of address strings.
 */
package com.pritafen.islamchannelapp.model

import com.google.gson.annotations.SerializedName

class AddressModel (@SerializedName("latitude") val latitude: Double,
                    @SerializedName("longitude")val longitude: Double,
                    @SerializedName("addresses")val addresses: ArrayList<String>)
