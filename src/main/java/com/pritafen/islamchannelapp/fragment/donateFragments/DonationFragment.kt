/*
 * Runs the donation amount step: it copies the nonzero prices from DonateFragment into a grid and
 * shows an optional occasion checkbox. The Next button then leads to the plan screen, the gift-aid
 * screen or a sign-in dialog. The choices live in companion fields, so they outlast this instance,
 * and initFragment resets specialNight and priceList each time the view is built. Sign-in results
 * come back through onActivityResult.
 */
package com.pritafen.islamchannelapp.fragment.donateFragments

import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.pritafen.islamchannelapp.R
import com.pritafen.islamchannelapp.RC_SIGN_IN
import com.pritafen.islamchannelapp.adapter.CharityAdapter
import com.pritafen.islamchannelapp.activity.MainActivity
import com.pritafen.islamchannelapp.callbackManager
import com.pritafen.islamchannelapp.clearFlags
import com.pritafen.islamchannelapp.dialogs.SignInOrUpDialog
import com.pritafen.islamchannelapp.fragment.mainFragments.DonateFragment
import com.pritafen.islamchannelapp.model.OccasionResponseModel
import com.pritafen.islamchannelapp.model.authModels.AuthResponse
import com.pritafen.islamchannelapp.model.authModels.SubmitData
import com.pritafen.islamchannelapp.model.campaignModels.DonationModel
import com.pritafen.islamchannelapp.model.donationModels.GeneralModel
import com.pritafen.islamchannelapp.utils.CustomToastMessage
import com.pritafen.islamchannelapp.utils.handleSignInResult
import kotlinx.android.synthetic.main.fragment_donation.*

class DonationFragment : Fragment() {
    // These companion values are static, with one copy for the whole process, so they persist
    // across fragment instances and any other code can read them.
    companion object {
        var specialNight = false
        /**
         * 0 blocks Next with a toast, while any other value, including the default 5, lets Next
         * proceed.
         */
        var donationType = 5
        var occasionModel: OccasionResponseModel? = null
        var priceList: ArrayList<DonationModel>? = null
    }

    lateinit var types: ArrayList<GeneralModel>

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_donation, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initFragment()
        setClickEvents()
    }

    private fun initFragment() {
        priceList = ArrayList()
        // A fully transparent selector hides the grid's default highlight on tapped items.
        val selector: Drawable = charityList.selector
        selector.alpha = 0

        // Clear any stored donor ID
        SubmitData.clearDonorId(requireContext())

        // This reset keeps a previous visit's checkbox choice from carrying over through the
        // static field.
        specialNight = false
        types = ArrayList()
        // The filter is a plain string match, so "0.00" is dropped but "10.00" and even "0" are
        // kept.
        for (item in DonateFragment.priceList) {
            if (item.price != "0.00") {
                priceList?.add(item)
            }
        }

        // One price fills the row alone, while zero prices or two or more use two columns.
        if (priceList!!.size == 1) {
            charityList.numColumns = 1
        } else {
            charityList.numColumns = 2
        }
        charityList.adapter = CharityAdapter(requireContext(), priceList!!)

      // The row and its label change only when the saved occasion has a data section; otherwise
      // the row keeps its layout visibility.
      occasionModel  = OccasionResponseModel.getOccasionData(requireContext())
        if (occasionModel?.data != null) {
            linearQadr.visibility = View.VISIBLE
            checkBox.text = occasionModel?.data?.attributes?.label_name
        }
    }

    private fun setClickEvents() {
        btnNext.setOnClickListener {
            val userSharedPref = AuthResponse.getFromSharedPrefs(requireContext())
            var donorId = SubmitData.getDonorId(requireContext())

            // A special night goes to the plan screen with no sign-in check (next step 1).
            // Otherwise, a user with neither saved auth nor a donor ID gets the sign-in dialog,
            // and anyone else goes on to gift aid (next step 2).
            if (donationType != 0) {
                if (specialNight) {
                    DonateFragment.instance.setNext(1)
                    findNavController().navigate(R.id.action_donationFragment_to_planFragment)
                } else {
                    if (userSharedPref == null && donorId == null) {
                        showSignInOrUpDialog()
                    } else {
                        DonateFragment.instance.setNext(2)
                        findNavController().navigate(R.id.action_donationFragment_to_giftAidFragment)
                    }
                }

            } else {
                CustomToastMessage(
                    requireContext(),
                    getString(R.string.please_select_type),
                    false
                )
            }
        }

        checkBox.setOnCheckedChangeListener { buttonView, isChecked ->
            specialNight = isChecked
        }

        btnBack.setOnClickListener {
            MainActivity.instance?.onBackPressed()
        }
    }

    private fun showSignInOrUpDialog() {
        val dialog = SignInOrUpDialog(requireContext(),requireActivity())
        dialog.show()
    }

    // Every result goes to callbackManager first. A Google sign-in result is then parsed and
    // handled, and any other request code only clears the activity flags.
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        callbackManager.onActivityResult(requestCode, resultCode, intent)

        if (requestCode == RC_SIGN_IN) {
            val task = GoogleSignIn.getSignedInAccountFromIntent(intent)
            handleSignInResult(requireContext(), task, true)
        } else {
            clearFlags(requireActivity())
        }
    }

    override fun onResume() {
        super.onResume()
        clearFlags(requireActivity())
    }
}
