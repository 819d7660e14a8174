/*
 * Names an item by id and name, with an active flag.
 */
package com.pritafen.islamchannelapp.model.donationModels

import java.io.Serializable

data class  GeneralModel(val id:Int, val name:String,val is_active: Boolean):Serializable{

    /**
     * Replaces the generated data-class text, so only the name is shown.
     */
    override fun toString(): String {
        return name
    }
}
