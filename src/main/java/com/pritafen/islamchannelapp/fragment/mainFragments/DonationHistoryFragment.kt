/*
 * Shows the signed-in user's donation and subscription history in one list that two tabs switch
 * between, or a sign-up prompt when no saved auth response exists. onViewCreated builds the
 * endpoints, then initFragment picks which panel is visible and, for a signed-in user, adds the
 * tabs and starts the donations load. Each load shows a progress dialog and fetches its list
 * asynchronously. It then either fills rvList with a DonationHistoryAdapter or shows historyError
 * with a message for that tab. The field type records the selected tab and is read later by
 * onItemClick and onResume, and adapter is set by each non-empty load.
 */
package com.pritafen.islamchannelapp.fragment.mainFragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.pritafen.islamchannelapp.R
import com.pritafen.islamchannelapp.activity.AuthActivity
import com.pritafen.islamchannelapp.activity.DonationHistoryActivity
import com.pritafen.islamchannelapp.activity.MainActivity
import com.pritafen.islamchannelapp.adapter.DonationHistoryAdapter
import com.pritafen.islamchannelapp.adapter.RecyclerViewOnClick
import com.pritafen.islamchannelapp.model.authModels.AuthResponse
import com.pritafen.islamchannelapp.model.campaignModels.HomeDataModel
import com.pritafen.islamchannelapp.network.Api
import com.pritafen.islamchannelapp.network.CustomCallBack
import com.pritafen.islamchannelapp.network.endpoints.DonationEndpoints
import com.pritafen.islamchannelapp.ui.ProgressDialog
import com.pritafen.islamchannelapp.clearFlags
import com.pritafen.islamchannelapp.progressDialog
import com.pritafen.islamchannelapp.setFlags
import retrofit2.Call
import retrofit2.Response

class DonationHistoryFragment : Fragment(), RecyclerViewOnClick {

    /**
     * Assigned in onViewCreated, and both load methods use it, so neither may run before the view
     * is created.
     */
    lateinit var donationEndpoints: DonationEndpoints
    /**
     * Selected tab index, 0 for donations and 1 for subscriptions; it is sent to the detail screen
     * and decides whether onResume reloads.
     */
    var type: Int = 0
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_donation_history, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Built before initFragment because initFragment can start a request straight away.
        donationEndpoints = Api(requireContext()).donationEndpoints()
        initFragment()
        setClickEvents()
    }

    private fun setClickEvents() {
        // The button sits in the not-registered panel, so it is only reachable when initFragment
        // shows that panel.
        requireView().findViewById<Button>(R.id.btnSignUp).setOnClickListener {
            Intent(requireContext(), AuthActivity::class.java).also {
                it.putExtra("login", true)
                it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                // Starts AuthActivity with the "login" extra set to true and then finishes the
                // host activity; the cast requires the fragment to be attached to MainActivity.
                startActivity(it)
                (requireContext() as MainActivity).finish()
            }
        }
    }


    private fun initFragment() {
        // The layout manager is set whatever the sign-in state, before any adapter can arrive.
        requireView().findViewById<RecyclerView>(R.id.rvList)?.layoutManager =
            LinearLayoutManager(requireContext())

        // A missing saved auth response counts as signed out, so the history panel is hidden and
        // the sign-up panel shown.
        if(AuthResponse.getFromSharedPrefs(requireContext()) == null){

            requireView().findViewById<LinearLayout>(R.id.linear).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.rlNotRegistered).visibility = View.VISIBLE
        }else{
            requireView().findViewById<LinearLayout>(R.id.linear).visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.rlNotRegistered).visibility = View.GONE

            // Tab order fixes the positions: Donations at 0, Subscriptions at 1, which
            // onTabSelected maps onto the two loads.
            requireView().findViewById<TabLayout>(R.id.tabs)
                .addTab(requireView().findViewById<TabLayout>(R.id.tabs).newTab().setText(getString(R.string.donations)))

            requireView().findViewById<TabLayout>(R.id.tabs)
                .addTab(requireView().findViewById<TabLayout>(R.id.tabs).newTab().setText(getString(R.string.subscriptions)))

            // Adding the first tab selects it before the listener is attached, so no selection
            // callback fires for it and the donations load is started directly here.
            type = 0
            listDonations()

            requireView().findViewById<TabLayout>(R.id.tabs).addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                override fun onTabSelected(tab: TabLayout.Tab?) {

                    // The tab position becomes type; only positions 0 and 1 start a load, and only
                    // two tabs are added.
                    type = tab?.position!!

                    when(type){
                        0 ->{
                            listDonations()
                        }
                        1 ->{
                            getMonthlyDonations()
                        }
                    }
                }

                // Leaving a tab needs no work; the next selection replaces the list.
                override fun onTabUnselected(tab: TabLayout.Tab?) {
                }

                // Tapping the tab that is already selected does not reload it.
                override fun onTabReselected(tab: TabLayout.Tab?) {
                }
            })
    }
    }

    /**
     * Fetches one-time donations and shows them in adapter mode 0. It does not check isSuccessful,
     * so a response with a null body takes the empty-history branch.
     */
    fun listDonations() {
        // Each call replaces the shared dialog. The callbacks dismiss the dialog this call
        // showed, so overlapping loads each close their own.
        progressDialog = ProgressDialog(requireContext())
        progressDialog.show()
        val dialog = progressDialog
        donationEndpoints.getDonations().enqueue(object : CustomCallBack<HomeDataModel>(requireContext()) {
            override fun onResponse(call: Call<HomeDataModel>, response: Response<HomeDataModel>) {
                super.onResponse(call, response)
                dialog.dismiss()
                // The reply can arrive after the view is destroyed; requireView would then throw,
                // so it returns here, after the dialog has already been closed.
                if (view == null) return
                if(response.body()?.data?.data != null){

                    // Non-empty list: rvList is shown and the adapter field is replaced, so
                    // onItemClick indexes the rows now on screen.
                    if(response.body()?.data?.data!!.size > 0){
                        requireView().findViewById<RecyclerView>(R.id.rvList)?.visibility = View.VISIBLE
                        adapter = DonationHistoryAdapter(response.body()?.data?.data!!, this@DonationHistoryFragment, 0)
                        requireView().findViewById<RecyclerView>(R.id.rvList).adapter = adapter
                        requireView().findViewById<LinearLayout>(R.id.historyError).visibility = View.GONE
                    }else{

                        // An empty list and a null list both end with the same no-donations
                        // message.
                        requireView().findViewById<RecyclerView>(R.id.rvList)?.visibility = View.GONE

                        requireView().findViewById<LinearLayout>(R.id.historyError).visibility = View.VISIBLE
                        requireView().findViewById<TextView>(R.id.txtHistory).text = getString(R.string.no_donate_history)
                    }

                }else{

                    requireView().findViewById<RecyclerView>(R.id.rvList)?.visibility = View.GONE

                    requireView().findViewById<LinearLayout>(R.id.historyError).visibility = View.VISIBLE
                    requireView().findViewById<TextView>(R.id.txtHistory).text = getString(R.string.no_donate_history)
                }
            }

            override fun onFailure(call: Call<HomeDataModel>, t: Throwable) {
                super.onFailure(call, t)
                // On failure only the dialog is closed; the list keeps whatever it showed before.
                dialog.dismiss()
            }
        })
    }

    /**
     * Fetches subscriptions and shows them in adapter mode 1; it runs on selecting the second tab
     * and from onResume while type is 1.
     */
    fun getMonthlyDonations() {
        progressDialog = ProgressDialog(requireContext())
        progressDialog.show()
        val dialog = progressDialog
        donationEndpoints.getMonthlyDonations().enqueue(object : CustomCallBack<HomeDataModel>(requireContext()) {
            override fun onResponse(call: Call<HomeDataModel>, response: Response<HomeDataModel>) {
                super.onResponse(call, response)
                dialog.dismiss()
                if (view == null) return
                // A non-successful response leaves the list and the error panel as they were.
                if(response.isSuccessful){

                    if(response.body()?.data?.data != null){

                        if(response.body()?.data?.data!!.size > 0){
                            requireView().findViewById<RecyclerView>(R.id.rvList)?.visibility = View.VISIBLE
                            // Newest subscriptions first; the list is reversed in place
                            val list = response.body()?.data?.data!!
                            // For example [A, B, C] becomes [C, B, A]; because the adapter holds
                            // this same list, onItemClick positions match the reversed display.
                            list.reverse()
                            adapter = DonationHistoryAdapter(list, this@DonationHistoryFragment, 1)
                            requireView().findViewById<RecyclerView>(R.id.rvList).adapter = adapter
                            requireView().findViewById<LinearLayout>(R.id.historyError).visibility = View.GONE
                        }else{

                            requireView().findViewById<RecyclerView>(R.id.rvList)?.visibility = View.GONE

                            requireView().findViewById<LinearLayout>(R.id.historyError).visibility = View.VISIBLE
                            // Same empty-state handling as donations, but with the subscription
                            // message.
                            requireView().findViewById<TextView>(R.id.txtHistory).text = getString(R.string.no_subscription_history)
                        }

                    }else{

                        requireView().findViewById<RecyclerView>(R.id.rvList)?.visibility = View.GONE

                        requireView().findViewById<LinearLayout>(R.id.historyError).visibility = View.VISIBLE
                        requireView().findViewById<TextView>(R.id.txtHistory).text = getString(R.string.no_subscription_history)
                    }
                }
            }

            override fun onFailure(call: Call<HomeDataModel>, t: Throwable) {
                super.onFailure(call, t)
                dialog.dismiss()
            }
        })
    }

    /**
     * The adapter last attached to rvList; onItemClick reads its list, so a position always refers
     * to the row currently shown.
     */
    lateinit var adapter: DonationHistoryAdapter

    override fun onItemClick(position: Int) {
        // Paired with clearFlags in onResume, which runs again when the fragment returns from the
        // detail screen.
        setFlags(requireActivity())
        Intent(requireContext(), DonationHistoryActivity::class.java).also {
            // Sends the tapped item together with the current tab type.
            it.putExtra("data", adapter.list[position])
            it.putExtra("type", type)
            startActivity(it)
        }
    }

    override fun onResume() {
        super.onResume()
        // Undoes the setFlags from onItemClick on every resume.
        clearFlags(requireActivity())
        // Only the Subscriptions tab is fetched again on return. Type starts at 0 with each new
        // view, so the first resume does not repeat the donations load already started in
        // initFragment.
        when(type){
            1 ->{
                getMonthlyDonations()
            }
        }
    }
}
