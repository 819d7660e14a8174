/*
 * Loads the partner list once when the view is created and shows it in rvList through an
 * OurPartnerAdapter. onViewCreated sets the layout manager, builds the campaigns endpoints and the
 * shared progress dialog, then calls listPartner. listPartner shows that dialog and dismisses it
 * in both the response and the failure callback.
 */
package com.pritafen.islamchannelapp.fragment.mainFragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pritafen.islamchannelapp.R
import com.pritafen.islamchannelapp.adapter.OurPartnerAdapter
import com.pritafen.islamchannelapp.model.campaignModels.HomeDataModel
import com.pritafen.islamchannelapp.network.Api
import com.pritafen.islamchannelapp.network.CustomCallBack
import com.pritafen.islamchannelapp.network.endpoints.CampaignsEndpoints
import com.pritafen.islamchannelapp.ui.ProgressDialog
import com.pritafen.islamchannelapp.progressDialog
import retrofit2.Call
import retrofit2.Response

class OurPartnersFragment : Fragment() {


    /**
     * Built in onViewCreated before listPartner uses it.
     */
    private lateinit var campaignsEndpoints: CampaignsEndpoints

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_our_partners, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<RecyclerView>(R.id.rvList)
            ?.layoutManager = LinearLayoutManager(requireContext())


        campaignsEndpoints = Api(requireContext()).campaignsEndpoints()
        // The shared progressDialog property is created once here and listPartner shows and
        // dismisses it, so listPartner has to run after this line.
        progressDialog = ProgressDialog(requireContext())

        listPartner()
    }

    private fun listPartner() {

        progressDialog.show()
        campaignsEndpoints.getOurPartners().enqueue(object : CustomCallBack<HomeDataModel>(requireContext()){
            override fun onResponse(call: Call<HomeDataModel>, response: Response<HomeDataModel>) {
                super.onResponse(call, response)

                progressDialog.dismiss()
                if(response.isSuccessful){
                    // The adapter is attached only for a successful, non-empty list; otherwise
                    // rvList gets no adapter and stays blank.
                    if(response.body()?.data?.data?.size!! > 0){
                        requireView().findViewById<RecyclerView>(R.id.rvList)
                            ?.adapter = OurPartnerAdapter(response.body()?.data?.data!!)
                    }
                }

            }

            override fun onFailure(call: Call<HomeDataModel>, t: Throwable) {
                super.onFailure(call, t)
                // On failure only the dialog is closed; nothing is retried.
                progressDialog.dismiss()
            }
        })
    }

}
