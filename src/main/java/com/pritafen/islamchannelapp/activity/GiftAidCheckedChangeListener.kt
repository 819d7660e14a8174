package com.pritafen.islamchannelapp.activity

import android.app.Activity
import android.view.View
import android.widget.CompoundButton
import kotlinx.android.synthetic.main.activity_appeal.*

/**
 * The Gift Aid box of a screen built on activity_appeal (AppealActivity, MonthlyDonationActivity).
 * Ticked: the Gift Aid details show and the page scrolls down to them. Unticked: they hide and the
 * declaration box is unticked too, whose own listener then clears the confirmation.
 */
class GiftAidCheckedChangeListener(private val activity: Activity) : CompoundButton.OnCheckedChangeListener {

    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        if (isChecked) {
            activity.giftDetail.visibility = View.VISIBLE
            // Posted so the scroll runs after the newly shown section is laid out.
            activity.scrollDonate.post { activity.scrollDonate.fullScroll(View.FOCUS_DOWN) }
        } else {
            activity.giftDetail.visibility = View.GONE
            activity.btnConfirm.isChecked = false
        }
    }
}
