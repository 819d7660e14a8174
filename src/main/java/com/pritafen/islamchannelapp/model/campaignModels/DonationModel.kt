/*
 * Carries a price string and a CharityData through an Android Parcel: writeToParcel writes the
 * price and then the data, and the Parcel constructor, reached through CREATOR, reads them back in
 * that same order.
 */
package com.pritafen.islamchannelapp.model.campaignModels

import android.os.Parcel
import android.os.Parcelable

data class DonationModel(
    var price: String?,
    val data: CharityData?): Parcelable{

    /**
     * Each read uses a safe cast, so a value of another type becomes null instead of throwing.
     */
    constructor(parcel: Parcel) : this(
        parcel.readValue(Int::class.java.classLoader) as? String,
        parcel.readSerializable() as? CharityData
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(price)
        parcel.writeSerializable(data)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<DonationModel> {
        override fun createFromParcel(parcel: Parcel): DonationModel {
            return DonationModel(parcel)
        }

        override fun newArray(size: Int): Array<DonationModel?> {
            return arrayOfNulls(size)
        }
    }
}
