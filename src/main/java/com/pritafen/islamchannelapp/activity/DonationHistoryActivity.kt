/*
 * Shows the detail of one donation passed in through the launching intent's extras: an int "type"
 * and a serializable CharityData under "data". onCreate reads both, wires the toolbar and the two
 * action buttons, then initFragment fills the reference line and picks a layout. Type 0 shows
 * tabbed lists that listData builds into a HistoryDetailAdapter, and falls back to the
 * single-appeal summary from setAppealData. Any other type shows the recurring summary from
 * setMonthlyData, with cancel and change-amount buttons. Both summaries share setStatus for the
 * status text and its colour.
 */
package com.pritafen.islamchannelapp.activity

import android.os.Bundle
import android.view.View

import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.android.material.tabs.TabLayout
import com.pritafen.islamchannelapp.R
import com.pritafen.islamchannelapp.dformat
import com.pritafen.islamchannelapp.adapter.HistoryDetailAdapter
import com.pritafen.islamchannelapp.dialogs.CancelSubscriptionDialog
import com.pritafen.islamchannelapp.dialogs.ChangeAmountDialog
import com.pritafen.islamchannelapp.model.OccasionResponseModel
import com.pritafen.islamchannelapp.model.campaignModels.CharitiesModel
import com.pritafen.islamchannelapp.model.campaignModels.CharityData

import kotlinx.android.synthetic.main.activity_donation_history.*

import java.util.Locale

class DonationHistoryActivity : BaseActivity() {

    /**
     * Read from the "type" extra; 0 selects the tabbed view, any other value the recurring view.
     */
    var type = 0
    /**
     * Replaced on each listData call, so it holds the adapter of the list currently shown.
     */
    lateinit var adapter: HistoryDetailAdapter
    /**
     * Must be set before initFragment or any click listener runs, which onCreate ensures by
     * reading it first.
     */
    lateinit var donationData: CharityData

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_donation_history)
        val extras = intent.extras
        // extras is asserted non-null, so launching without extras throws here; a missing "type"
        // key reads as 0.
        type = extras!!.getInt("type")
        // The cast throws if "data" is absent or is not a CharityData.
        donationData = extras.getSerializable("data") as CharityData
        setClickEvents()
        initFragment()


    }

    private fun initFragment() {
        toolbar_title.text = getString(R.string.detail)


        // A null reference key becomes the text "null" through toString, so the line still
        // renders.
        val refId = donationData.attributes?.reference_key.toString()
        // The reference is wrapped in bold tags, which HtmlCompat renders after the "RF No: "
        // label.
        val refKey = "<font><b>$refId</b></font>"
        txtRef.text = HtmlCompat.fromHtml("RF No: $refKey", HtmlCompat.FROM_HTML_MODE_LEGACY)


        if (type == 0) {
            type1.visibility = View.VISIBLE
            type2.visibility = View.GONE


            rvListDonation.layoutManager = LinearLayoutManager(this@DonationHistoryActivity)
            txtCharityName.text = donationData.attributes?.donation_for
            tabs.addTab(tabs.newTab().setText(getString(R.string.campaigns)))
            // The second tab's label comes from OccasionResponseModel.getOccasionData rather than
            // a fixed string.
            tabs.addTab(tabs.newTab().setText(OccasionResponseModel.getOccasionData(this@DonationHistoryActivity)?.data?.attributes?.name))
            // Sub-donations are listed only when there is at least one; otherwise (none, or no
            // sub-donations relationship) the appeal's own summary replaces the tabs.
            if ((donationData.relationships?.sub_donations?.data?.size ?: 0) > 0)
                listData(donationData.relationships?.sub_donations, 0)
            else {
                setAppealData()
            }


            // First tab lists sub-donations (or the appeal itself), second tab lists installments
            tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                // Only runs when the tab changes, so the first tab's content set above stays until
                // the user switches tabs.
                override fun onTabSelected(tab: TabLayout.Tab) {
                    when (tab.position) {
                        0 -> {
                            if ((donationData.relationships?.sub_donations?.data?.size ?: 0) > 0)
                                listData(donationData.relationships?.sub_donations, 0)
                            else
                                setAppealData()
                        }
                        1 -> {
                            // An empty or absent installment list shows the empty-history text.
                            // The early return keeps the list hidden.
                            if (donationData.relationships?.installments?.data.isNullOrEmpty()) {
                                txtHistory.visibility = View.VISIBLE
                                rvListDonation.visibility = View.GONE
                                return
                            }
                            listData(donationData.relationships?.installments, 1)
                            txtHistory.visibility = View.GONE
                            rvListDonation.visibility = View.VISIBLE
                        }
                    }
                }


                override fun onTabUnselected(tab: TabLayout.Tab) {}
                override fun onTabReselected(tab: TabLayout.Tab) {}
            })
        } else {
            setMonthlyData()
        }
    }

    private fun setMonthlyData() {
        type2.visibility = View.VISIBLE
        type1.visibility = View.GONE
        btnCancel.visibility = View.VISIBLE
        btnChangeAmount.visibility = View.VISIBLE
        txtName.text = getString(R.string.start_date)
        txtCharityName.text = donationData.relationships?.charity?.attributes?.name
        // created_at is asserted non-null; only the text before the first space is kept, so a
        // timestamp with a time part shows just its date part, and a value with no space is shown
        // whole.
        val date = donationData.attributes?.created_at!!.split(" ")[0]
        txtDate.text = date
        txtAmount.text = "£" + dformat().format(donationData.attributes?.amount)
        setStatus()
    }

    private fun setStatus() {
        // Only the first letter is upper-cased, e.g. "pending" shows as "Pending".
        txtStatus.text = donationData.attributes?.status?.capitalize(Locale.ROOT)
        // Matching uses the lower-cased status, so any casing picks the same colour; a null status
        // becomes "null" and falls to gray.
        when (donationData.attributes?.status.toString().toLowerCase()) {
            "waiting" -> txtStatus.setTextColor(ContextCompat.getColor(this, R.color.orange))
            "pending" -> txtStatus.setTextColor(ContextCompat.getColor(this, R.color.orange))
            "done" -> txtStatus.setTextColor(ContextCompat.getColor(this, R.color.green))
            "failed" -> txtStatus.setTextColor(ContextCompat.getColor(this, R.color.failColor))
            "canceled" -> txtStatus.setTextColor(ContextCompat.getColor(this, R.color.failColor))
            "active" -> txtStatus.setTextColor(ContextCompat.getColor(this, R.color.green))
            else -> txtStatus.setTextColor(ContextCompat.getColor(this, R.color.gray))
        }
    }

    private fun setAppealData() {
        type2.visibility = View.VISIBLE
        type1.visibility = View.GONE
        // The buttons are hidden here and shown only in setMonthlyData, so cancel and
        // change-amount are reachable only from the recurring view.
        btnCancel.visibility = View.GONE
        btnChangeAmount.visibility = View.GONE
        txtName.text = getString(R.string.appeal_name)
        txtCharityName.text = donationData.attributes?.charity_name
        // The date slot shows donation_for in this summary, under the appeal-name label.
        txtDate.text = donationData.attributes?.donation_for
        setStatus()
        txtAmount.text =
            "£" + dformat().format(donationData.attributes?.donation_amount)

    }

    /**
     * listType is passed to HistoryDetailAdapter: 0 for sub-donations, 1 for installments. models
     * and its data are asserted non-null, so callers check the list before calling.
     */
    private fun listData(models: CharitiesModel?, listType: Int) {
        // Restores list visibility in case the installment tab had hidden it for an empty history.
        txtHistory.visibility = View.GONE
        rvListDonation.visibility = View.VISIBLE
        adapter = HistoryDetailAdapter(models?.data!!, listType)
        rvListDonation.adapter = adapter
    }

    private fun setClickEvents() {
        toolbar2.setNavigationOnClickListener {
            onBackPressed()
        }

        btnCancel.setOnClickListener {
            // This dialog gets the id as text, while ChangeAmountDialog below gets it unconverted.
            CancelSubscriptionDialog(this@DonationHistoryActivity, donationData.id.toString()).show()

        }

        btnChangeAmount.setOnClickListener {
            ChangeAmountDialog(this@DonationHistoryActivity, donationData.id).show()
        }
    }

    /**
     * Only calls the superclass; nothing is refreshed on resume.
     */
    override fun onResume() {
        super.onResume()
    }

}
