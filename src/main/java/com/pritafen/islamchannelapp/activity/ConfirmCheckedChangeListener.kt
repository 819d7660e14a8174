package com.pritafen.islamchannelapp.activity

import android.app.Activity
import android.view.View
import android.widget.CompoundButton
import kotlinx.android.synthetic.main.activity_appeal.*

/**
 * The Gift Aid declaration box of a screen built on activity_appeal. Ticked: the Gift Aid name and
 * address fields show and the page scrolls down to them; unticked: they hide. AppealActivity sends
 * Gift Aid only while its confirm is true, so confirm follows the box; MonthlyDonationActivity
 * reads the box itself.
 */
class ConfirmCheckedChangeListener(private val activity: Activity) : CompoundButton.OnCheckedChangeListener {

    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        if (isChecked) {
            activity.giftAddress.visibility = View.VISIBLE
            activity.scrollDonate.post { activity.scrollDonate.fullScroll(View.FOCUS_DOWN) }
        } else {
            activity.giftAddress.visibility = View.GONE
        }
        if (activity is AppealActivity)
            activity.confirm = isChecked
    }
}
