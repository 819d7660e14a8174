/*
 * Shows a list of charity campaigns with an optional today's appeal block above it. Once the view
 * exists, the list gets its layout manager, and the endpoints and the shared progress dialog are
 * built before getCharities runs. getCharities first tries the cached HomePageModel. If that cache
 * has no charities, it fetches the data, binds it and saves it, so later visits take the cached
 * path. The appeal block is filled by setTodaysAppeal when today_appeals is present and hidden
 * otherwise. A row click navigates through mainNavController with that row's CharityData and slug,
 * calling setFlags first, while onResume calls clearFlags.
 */
package com.pritafen.islamchannelapp.fragment.mainFragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.pritafen.islamchannelapp.R
import com.pritafen.islamchannelapp.activity.AppealActivity
import com.pritafen.islamchannelapp.adapter.CampaignAdapter
import com.pritafen.islamchannelapp.adapter.RecyclerViewOnClick
import com.pritafen.islamchannelapp.clearFlags
import com.pritafen.islamchannelapp.mainNavController
import com.pritafen.islamchannelapp.model.campaignModels.CharityData
import com.pritafen.islamchannelapp.model.campaignModels.HomePageModel
import com.pritafen.islamchannelapp.network.Api
import com.pritafen.islamchannelapp.network.CustomCallBack
import com.pritafen.islamchannelapp.network.endpoints.CampaignsEndpoints
import com.pritafen.islamchannelapp.progressDialog
import com.pritafen.islamchannelapp.setFlags
import com.pritafen.islamchannelapp.ui.ProgressDialog
import retrofit2.Call
import retrofit2.Response

class CampaignsFragment : Fragment(), RecyclerViewOnClick {

    private lateinit var campaignsEndpoints: CampaignsEndpoints
    /**
     * Holds the same list handed to the adapter, so onItemClick positions index into it; it stays
     * null until data is bound.
     */
    var list: ArrayList<CharityData>? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_campaigns, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The layout manager is attached once here, so both the cached and the fetched paths only
        // need to set an adapter.
        requireView().findViewById<RecyclerView>(R.id.rvList)?.layoutManager = LinearLayoutManager(this.requireContext())

        campaignsEndpoints = Api(requireContext()).campaignsEndpoints()
        // Assigned before getCharities, which shows this dialog on the network path.
        progressDialog = ProgressDialog(requireContext())

        getCharities()


    }

    private fun getCharities() {
        // Use the cached home page data when it has charities, otherwise fetch it
        list = HomePageModel.getHomePageData(requireContext())?.data?.charities?.data

        // isNullOrEmpty treats null and an empty list alike; list is a mutable property, so it
        // cannot be smart cast and needs the !! below.
        if (!list.isNullOrEmpty()) {
            requireView()
                .findViewById<RecyclerView>(R.id.rvList)
                ?.adapter = CampaignAdapter(list!!, this)
            // The appeal comes from the same cached model as the list, so cached charities and
            // appeal are shown together without a request.
            if (HomePageModel.getHomePageData(requireContext())?.data?.today_appeals != null) {
                setTodaysAppeal(HomePageModel.getHomePageData(requireContext())?.data?.today_appeals)
            } else {
                requireView().findViewById<LinearLayout>(R.id.linearAppeal).visibility = View.GONE
            }


        } else {
            progressDialog.show()
            campaignsEndpoints.getCharities()
                .enqueue(object : CustomCallBack<HomePageModel>(requireContext()) {
                    override fun onResponse(
                        call: Call<HomePageModel>,
                        response: Response<HomePageModel>
                    ) {
                        super.onResponse(call, response)
                        progressDialog.dismiss()
                        // The response can arrive after the fragment's view is gone, and
                        // requireView would then throw, so nothing is touched.
                        if (view == null) return
                        if (response.isSuccessful) {
                            // This local shadows the property, which is why the property is
                            // written through this@CampaignsFragment below.
                            val list = response.body()?.data?.charities?.data
                            // An empty or missing fetched list leaves the adapter unset, saves
                            // nothing and leaves the appeal block as it is.
                            if (list != null && list.size > 0) {
                                this@CampaignsFragment.list = list
                                requireView()
                                    .findViewById<RecyclerView>(R.id.rvList)
                                    ?.adapter =
                                    CampaignAdapter(this@CampaignsFragment.list!!, this@CampaignsFragment)

                                // Saved only after a non-empty list is bound, so the next
                                // getCharities call finds charities in the cache and skips the
                                // request.
                                response.body()?.saveToResponse(requireContext())
                                if (response.body()?.data?.today_appeals != null) {
                                    setTodaysAppeal(response.body()?.data?.today_appeals)
                                } else {
                                    requireView().findViewById<LinearLayout>(R.id.linearAppeal).visibility = View.GONE
                                }
                            }
                        } else {
                            // An unsuccessful HTTP status hides the appeal but leaves any existing
                            // adapter and list unchanged.
                            requireView().findViewById<LinearLayout>(R.id.linearAppeal).visibility =
                                View.GONE
                        }


                    }

                    override fun onFailure(call: Call<HomePageModel>, t: Throwable) {
                        super.onFailure(call, t)
                        progressDialog.dismiss()
                        if (view == null) return
                        requireView().findViewById<LinearLayout>(R.id.linearAppeal).visibility = View.GONE
                    }
                })


        }
    }

    /**
     * Makes the block visible and fills its description, then loads the appeal's logo into
     * appealLogo and the owning charity's logo into campaignImage. The Donate button passes the
     * whole CharityData to AppealActivity under "todayAppeal". Each call replaces the previous
     * click listener.
     */
    private fun setTodaysAppeal(todayAppeals: CharityData?) {
        requireView().findViewById<LinearLayout>(R.id.linearAppeal).visibility =
            View.VISIBLE
        requireView().findViewById<TextView>(R.id.txtDetail).text =
            todayAppeals?.attributes?.description
        Glide.with(requireContext()).load(todayAppeals?.attributes?.logo_url).into(requireView().findViewById<ImageView>(
            R.id.appealLogo))
        Glide.with(requireContext()).load(todayAppeals?.relationships?.charity?.attributes?.logo_url).into(requireView().findViewById<ImageView>(R.id.campaignImage))

        requireView().findViewById<Button>(R.id.btnDonate)
            .setOnClickListener {
                val intent = Intent(requireContext(),AppealActivity::class.java)
                intent.putExtra("todayAppeal", (todayAppeals))
                startActivity(intent)
            }
    }

    override fun onItemClick(position: Int) {
        setFlags(requireActivity())

        // The adapter position indexes list, so for position 2 both "data" and "slug" come from
        // list[2].
        mainNavController.navigate(
            R.id.action_campaginsFragment_to_campaignDetailFragment, bundleOf(
                "data" to list?.get(position),
                "slug" to list?.get(position)?.attributes?.slug
            )
        )
    }

    override fun onResume() {
        super.onResume()
        clearFlags(requireActivity())
    }


}
