package com.pritafen.islamchannelapp.fragment.donateFragments

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.fragment.app.Fragment
import androidx.navigation.NavOptions
import com.pritafen.islamchannelapp.R
import com.pritafen.islamchannelapp.REQUEST_PERMISSION
import com.pritafen.islamchannelapp.activity.MainActivity
import com.pritafen.islamchannelapp.activity.MonthlyDonationActivity
import com.pritafen.islamchannelapp.fragment.mainFragments.DonateFragment
import com.pritafen.islamchannelapp.mainNavController
import com.pritafen.islamchannelapp.utils.shareDonation
import kotlinx.android.synthetic.main.fragment_done.*

class DoneFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_done, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        linear.visibility = View.GONE
        btnHome.visibility = View.VISIBLE

        // When arguments are missing or lack "ref", string concatenation turns null into the text
        // "null", so the button reads "Your reference number: null".
        val ref = "<font><b>" + arguments?.getString("ref") + "</b></font>"
        btnRef.text = HtmlCompat.fromHtml("Your reference number: $ref", HtmlCompat.FROM_HTML_MODE_LEGACY)

        MainActivity.instance?.getNotificationList(-1)
        setClickEvents()

        // The name is shown bold and underlined, and a null name shows as "null".
        btnMonthlyDonate.text = Html.fromHtml(
            "${getString(R.string.making_monthly_donate)} " +
                    "<b><u>${DonateFragment.data.attributes?.name}</u></b> "
        )
    }

    private fun setClickEvents() {
        btnHome.setOnClickListener {
            // Popping up to and including the campaigns destination before going there leaves one
            // fresh copy of it on the back stack instead of adding another.
            mainNavController.navigate(R.id.campaginsFragment, null, NavOptions.Builder().setPopUpTo(R.id.campaginsFragment, true).build())
            MainActivity.instance?.setToolbarTitle(0)
        }

        btnMonthlyDonate.setOnClickListener {
            startActivity(Intent(context, MonthlyDonationActivity::class.java).apply {
                putExtra("charityData", DonateFragment.data)
            })
            // Because the host activity finishes, pressing back from the monthly flow does not
            // return here.
            requireActivity().finish()
        }

        btnShare.setOnClickListener {
            // Below API 23 the permission is granted at install, so sharing starts at once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val writePermission =
                    ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                // This list only marks whether storage access is missing, since the request below
                // passes its own fixed array.
                val permissionNeeded: ArrayList<String> = ArrayList()
                if (writePermission != PackageManager.PERMISSION_GRANTED)
                    permissionNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                // If access is not yet granted, this click only asks for permissions and starts no
                // share.
                if (writePermission == PackageManager.PERMISSION_GRANTED)
                    shareDonation(requireActivity())
                if (permissionNeeded.isNotEmpty())
                    // READ_PHONE_STATE is requested along with storage access, using request code
                    // REQUEST_PERMISSION.
                    ActivityCompat.requestPermissions(
                        requireActivity(), arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE), REQUEST_PERMISSION
                    )
            } else shareDonation(requireActivity())
        }
    }
}
