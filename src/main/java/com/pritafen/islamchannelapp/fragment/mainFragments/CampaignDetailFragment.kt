/*
 * Shows one charity's logo and description, fetches that charity's campaigns by slug, and lets the
 * user set an amount per campaign before going on to donate. onViewCreated reads the "data" and
 * "slug" arguments, prepares the endpoint and the shared progress dialog, then starts the request.
 * A successful response fills priceList with one zero-priced DonationModel per campaign and hands
 * it to CampaignDetailAdapter. Each onItemClick callback from the adapter rebuilds sum from
 * adapter.prices, and the next button only navigates when that total is nonzero.
 */
package com.pritafen.islamchannelapp.fragment.mainFragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.pritafen.islamchannelapp.R
import com.pritafen.islamchannelapp.activity.MainActivity
import com.pritafen.islamchannelapp.adapter.CampaignDetailAdapter
import com.pritafen.islamchannelapp.adapter.RecyclerViewOnClick
import com.pritafen.islamchannelapp.clearFlags
import com.pritafen.islamchannelapp.dformat
import com.pritafen.islamchannelapp.mainNavController
import com.pritafen.islamchannelapp.model.campaignModels.CharityData
import com.pritafen.islamchannelapp.model.campaignModels.DonationModel
import com.pritafen.islamchannelapp.model.donationModels.CharityDetail
import com.pritafen.islamchannelapp.network.Api
import com.pritafen.islamchannelapp.network.CustomCallBack
import com.pritafen.islamchannelapp.network.endpoints.CampaignsEndpoints
import com.pritafen.islamchannelapp.progressDialog
import com.pritafen.islamchannelapp.ui.ProgressDialog
import com.pritafen.islamchannelapp.utils.CustomToastMessage
import retrofit2.Call
import retrofit2.Response

class CampaignDetailFragment : Fragment(), RecyclerViewOnClick {
    private lateinit var data: CharityData
    var slug: String = ""
    /**
     * Running total of the entered amounts. It is rebuilt from scratch on every item click, and a
     * value of zero blocks navigation.
     */
    private var sum: Double = 0.0
    /**
     * Filled from the response. It is passed to the adapter and also put in the bundle under
     * "priceList".
     */
    private lateinit var priceList : ArrayList<DonationModel>
    lateinit var adapter: CampaignDetailAdapter
    private lateinit var campaignsEndpoints: CampaignsEndpoints

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment

        return inflater.inflate(R.layout.fragment_campaign_detail, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        clearFlags(requireActivity())

        // Both arguments must be present. A missing "slug" throws here through the !!.
        data = arguments?.getSerializable("data") as CharityData
        slug = arguments?.getString("slug")!!
        MainActivity.instance?.setToolbarTitle(6)
        progressDialog = ProgressDialog(requireContext())
        campaignsEndpoints = Api(requireContext()).campaignsEndpoints()
        priceList = ArrayList()
        // Starts each new view at zero so the total matches the "£0.00" label set below.
        sum = 0.0
        Glide.with(this).load(data.attributes?.logo_url).into(requireView().findViewById<ImageView>(R.id.campaignIcon))
        requireView().findViewById<TextView>(R.id.campaignDescrpt).text = data.attributes?.description
        requireView().findViewById<TextView>(R.id.totalPrice).text = "£0.00"

        getCampaigns()

        requireView().findViewById<Button>(R.id.nextBtn).setOnClickListener {
            if(sum != 0.0) {
                val bundle = bundleOf("data" to data,
                    "priceList" to priceList,
                    "sum" to dformat().format(sum)
                )
                mainNavController.navigate(R.id.action_campaignDetailFragment_to_donateFragment, bundle)
                MainActivity.instance?.setToolbarTitle(7)
            }
            else {
                CustomToastMessage(
                    requireContext(),
                    getString(R.string.charity_amount),
                    false
                )
            }
        }
    }

    private fun getCampaigns()
    {
        progressDialog.show()
        val call : Call<CharityDetail> = campaignsEndpoints.getCampaigns(slug)
        call.enqueue(object : CustomCallBack<CharityDetail>(requireContext()) {
            override fun onResponse(
                call: Call<CharityDetail>,
                response: Response<CharityDetail>
            ) {
                super.onResponse(call, response)
                progressDialog.dismiss()
                // The reply can arrive after the view is gone, and requireView would then throw.
                // The dialog is dismissed before this check, so it closes either way.
                if (view == null) return
                if(response.isSuccessful){
                    // Adds one entry per campaign, in response order, each starting at "0.00".
                    for (campaign in response.body()?.data?.relationships?.campaigns?.data!!) {

                        priceList.add(DonationModel("0.00", campaign))

                        // Shows the zakat explanation as soon as any campaign is zakat-applicable.
                        // Nothing in this file hides it again.
                        if (campaign.attributes?.zakat_applicable!!)
                            requireView().findViewById<TextView>(R.id.zakatDefn).visibility = View.VISIBLE
                    }

                    requireView().findViewById<RecyclerView>(R.id.rvList).layoutManager = LinearLayoutManager(requireContext())
                    // The adapter exists only after a successful response. onItemClick reads
                    // adapter.prices, so it depends on this assignment.
                    adapter = CampaignDetailAdapter(requireContext(), this@CampaignDetailFragment, priceList)
                    requireView().findViewById<RecyclerView>(R.id.rvList).adapter = adapter
                }
            }

            override fun onFailure(call: Call<CharityDetail>, t: Throwable) {
                super.onFailure(call, t)
                progressDialog.dismiss()
            }
        })
    }

    override fun onItemClick(position: Int) {

        sum = 0.0

        // Re-sums every entry instead of adjusting for the clicked position. For example, prices
        // "10" and "5.5" give a sum of 15.5.
        for (donation in adapter.prices) {
            sum += dformat().parse(donation.price!!).toDouble()
        }

        // A zero total gets the fixed label. Any other total is shown as "£" followed by dformat's
        // rendering of the sum.
        if(sum == 0.0)
            requireView().findViewById<TextView>(R.id.totalPrice).text = "£0.00"
        else
            requireView().findViewById<TextView>(R.id.totalPrice).text = "£" + dformat().format(sum)
    }
}
