/*
 * Hosts the donation flow and shares its state through companion fields that any code can read.
 * onViewCreated copies the campaign, total and price list from its arguments into those fields and
 * shows the name and total. It then points the shared donateNavController at the nested container
 * and loads the donate graph. It also sets a four-step StepView to step 0. setNext and setBack
 * move that indicator, and setBack also pops the nested graph.
 */
package com.pritafen.islamchannelapp.fragment.mainFragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import com.pritafen.islamchannelapp.R
import com.pritafen.islamchannelapp.donateNavController
import com.pritafen.islamchannelapp.model.campaignModels.CharityData
import com.pritafen.islamchannelapp.model.campaignModels.DonationModel
import com.shuhart.stepview.StepView

class DonateFragment : Fragment() {
    private lateinit var navHostFragment: NavHostFragment

    /**
     * Process-wide state: every onViewCreated overwrites these fields, so they reflect the most
     * recently created DonateFragment.
     */
    companion object {
        lateinit var instance: DonateFragment
        lateinit var data: CharityData
        lateinit var priceList: ArrayList<DonationModel>
        /**
         * Holds "0.00" only until arguments are read; afterwards it is the passed total string.
         */
        var sum: String = "0.00"
        var donateId: Int = 0
         var currentStep = 0
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_donate, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        DonateFragment.instance = this
        super.onViewCreated(view, savedInstanceState)
        // The arguments must carry "data" as a CharityData with a non-null id, plus "sum" and
        // "priceList"; if any of these is missing, the cast or the !! throws.
        DonateFragment.data = arguments?.getSerializable("data") as CharityData
        donateId = data.id!!
        DonateFragment.sum = arguments?.getString("sum")!!
        DonateFragment.priceList = (arguments?.getParcelableArrayList("priceList"))!!
        // Runs after data and sum are assigned, because initFragment reads both.
        initFragment()

        navHostFragment =
            childFragmentManager.findFragmentById(R.id.container) as NavHostFragment
        donateNavController = navHostFragment.navController
        // setGraph starts the nested flow at the donate graph's start destination, which matches
        // step 0 below.
        donateNavController.setGraph(R.navigation.donate_navigation)

        requireView().findViewById<StepView>(R.id.stepView)
            .state
            .steps(
                arrayListOf(
                    getString(R.string.donation),
                    getString(R.string.plan),
                    getString(R.string.payment),
                    getString(R.string.done)
                )
            )
            .commit()
        requireView().findViewById<StepView>(R.id.stepView).go(0, false)


    }

    private fun initFragment() {
        requireView().findViewById<TextView>(R.id.campaignName).text = data.attributes?.name
        // sum is shown as passed, so "10.00" displays as "£10.00".
        requireView().findViewById<TextView>(R.id.totalPrice).text = "£${sum}"
    }

    /**
     * Moves only the indicator, counting from its current step: at step 1 with steps = 1 it shows
     * step 2.
     */
    fun setNext(steps: Int) {
        // The new index is stored in currentStep so other code can read where the indicator
        // stands.
        currentStep = requireView().findViewById<StepView>(R.id.stepView).currentStep + steps
        requireView().findViewById<StepView>(R.id.stepView).go(currentStep, false)

    }

    /**
     * Moves the indicator back by steps but pops only one destination from the nested graph.
     */
    fun setBack(steps: Int) {
        currentStep = requireView().findViewById<StepView>(R.id.stepView).currentStep - steps
        requireView().findViewById<StepView>(R.id.stepView).go(currentStep, false)
        donateNavController.navigateUp()
    }
}
