/*
 * Shows and edits the signed-in user's profile: names, email, title, post code, address and an
 * optional new password. onViewCreated builds the endpoints and spinner, masks the password fields
 * and wires the listeners, then fills the form from the stored profile or fetches it from the
 * server. sendUpdate reads the form into the fields, checks names and, when the password switch is
 * on, the password pair, then updateRequest posts them. A successful update stores the returned
 * profile, refetches it through getProfile and masks the password fields again. The shared
 * progressDialog is shown before each request and dismissed in both callbacks.
 */
package com.pritafen.islamchannelapp.fragment.mainFragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import com.pritafen.islamchannelapp.R
import com.pritafen.islamchannelapp.activity.MainActivity
import com.pritafen.islamchannelapp.model.authModels.ProfileResponse
import com.pritafen.islamchannelapp.model.campaignModels.Attributes
import com.pritafen.islamchannelapp.network.Api
import com.pritafen.islamchannelapp.network.CustomCallBack
import com.pritafen.islamchannelapp.network.endpoints.AuthEndpoints
import com.pritafen.islamchannelapp.progressDialog
import com.pritafen.islamchannelapp.ui.ProgressDialog
import com.pritafen.islamchannelapp.utils.CustomToastMessage
import com.pritafen.islamchannelapp.utils.openAddressDialog
import com.pritafen.islamchannelapp.utils.showErrorMessage
import java.util.Locale
import retrofit2.Call
import retrofit2.Response

class ProfileFragment : Fragment() {


    /**
     * Assigned in onViewCreated and used by getProfile and updateRequest, so neither may run
     * before the view exists.
     */
    lateinit var authEndpoints: AuthEndpoints

    /**
     * Display labels for the title spinner; setData matches server titles against them by
     * position.
     */
    private var titleList: ArrayList<String>? = null

    /**
     * Upper-case code sent as the title ("MS", "MR", "MRS"); it stays null until the spinner
     * reports a selection.
     */
    private var title: String? = null

    var email: String? = null

    /**
     * These hold the last non-empty values sendUpdate read from the form and are passed to
     * updateRequest.
     */
    private var firstName: String? = null
    private var lastName: String? = null
    private var postCode: String? = null
    var address: String? = null
    private var password: String? = null
    private var confirmPassword: String? = null
    /**
     * Mirrors the password switch; it decides whether sendUpdate validates the password pair and
     * is sent as the change flag.
     */
    private var changepass: Boolean = false


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_profile, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        authEndpoints = Api(requireContext()).authEndpoints()
        // progressDialog is a package-level property, so this replaces the dialog that every
        // request in this class shows and dismisses.
        progressDialog = ProgressDialog(requireContext())
        titleList = arrayListOf("Ms","Mr","Mrs")

        var adapter  = ArrayAdapter(
            requireContext(),
            R.layout.item_list_spinner,
            titleList!!
        )
        // The closed spinner uses one layout and its dropdown rows another.
        adapter?.setDropDownViewResource(R.layout.item_list_spinner2_title)
        requireView().findViewById<Spinner>(R.id.spinnerTitle).adapter = adapter
        // initFragment masks the password fields before setData or a response can touch the form.
        initFragment()
        setClickEvents()
        // A stored profile fills the form with no request; only when none is stored does
        // getProfile call the server.
        val profileInfo = ProfileResponse.getProfileInfo(requireContext())
        if (profileInfo!= null) {
            setData(profileInfo.data?.attributes)
        }
        else {
            getProfile()
        }


    }


    /**
     * Puts the mask text in both password fields, disables them and dims them to half opacity. The
     * switch's off branch repeats these steps.
     */
    private fun initFragment(){
        requireView().findViewById<EditText>(R.id.edtPassword).setText("*********")
        requireView().findViewById<EditText>(R.id.edtConfirmPwd).setText("*********")
        requireView().findViewById<EditText>(R.id.edtPassword).isEnabled = false
        requireView().findViewById<EditText>(R.id.edtConfirmPwd).isEnabled = false
        requireView().findViewById<EditText>(R.id.edtPassword).alpha = .5f
        requireView().findViewById<EditText>(R.id.edtConfirmPwd).alpha = .5f
    }

    private fun setClickEvents(){

        requireView().findViewById<Spinner>(R.id.spinnerTitle)?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                // Position maps to the upper-case code, not the label text. Example: selecting
                // "Mrs" at index 2 sets title to "MRS".
                when(position)
                {
                    0 -> title = "MS"
                    1 -> title = "MR"
                    2 -> title = "MRS"

                }


            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }

        }
        
        
        requireView().findViewById<Button>(R.id.btnAddress).setOnClickListener(object: View.OnClickListener{
            override fun onClick(view: View) {
                // An empty post code only shows the error label; the address dialog opens only
                // with a post code to search.
                if ( requireView().findViewById<EditText>(R.id.edtPostCode).text.toString().length == 0)
                {
                    requireView().findViewById<TextView>(R.id.postCodeError).visibility = View.VISIBLE
                }
                else{
                    requireView().findViewById<TextView>(R.id.postCodeError).visibility = View.GONE
                    val postCode = requireView().findViewById<EditText>(R.id.edtPostCode).text.toString()
                    openAddressDialog(requireContext() , postCode , requireView().findViewById<EditText>(R.id.edtAddress))
                }

            }

        })


        requireView().findViewById<Button>(R.id.btnUpdate).setOnClickListener(object: View.OnClickListener{
            override fun onClick(view: View) {
                sendUpdate()
            }
        })

        requireView().findViewById<SwitchCompat>(R.id.passwordChange).setOnClickListener(object: View.OnClickListener{
            override fun onClick(view: View) {
                // Switch on clears the mask so the user types a real password. Switch off puts the
                // mask back and hides both password error labels.
                if (requireView().findViewById<SwitchCompat>(R.id.passwordChange).isChecked)
                {
                    requireView().findViewById<EditText>(R.id.edtPassword).text.clear()
                    requireView().findViewById<EditText>(R.id.edtConfirmPwd).text.clear()
                    requireView().findViewById<EditText>(R.id.edtPassword).isEnabled = true
                    requireView().findViewById<EditText>(R.id.edtConfirmPwd).isEnabled = true
                    requireView().findViewById<EditText>(R.id.edtPassword).alpha = 1.0f
                    requireView().findViewById<EditText>(R.id.edtConfirmPwd).alpha = 1.0f
                    changepass = true
                }
                else{
                    requireView().findViewById<EditText>(R.id.edtPassword).setText("*********")
                    requireView().findViewById<EditText>(R.id.edtConfirmPwd).setText("*********")
                    requireView().findViewById<EditText>(R.id.edtPassword).isEnabled = false
                    requireView().findViewById<EditText>(R.id.edtConfirmPwd).isEnabled = false
                    requireView().findViewById<EditText>(R.id.edtPassword).alpha = .5f
                    requireView().findViewById<EditText>(R.id.edtConfirmPwd).alpha = .5f
                    changepass = false
                    requireView().findViewById<TextView>(R.id.pwdError).visibility = View.GONE
                    requireView().findViewById<TextView>(R.id.confirmError).visibility = View.GONE
                }

            }
        })


    }

    private fun getProfile() {
        progressDialog.show()
        authEndpoints.getProfileInfo().enqueue(object : CustomCallBack<ProfileResponse>(requireContext()){
            override fun onResponse(call: Call<ProfileResponse>, response: Response<ProfileResponse>) {
                super.onResponse(call, response)
                progressDialog.dismiss()
                // The reply can arrive after the view is destroyed; requireView and requireContext
                // would then throw, so the method stops after dismissing the dialog.
                if (view == null) return
                if (response.isSuccessful) {
                    // The body is saved before the form is filled, so the next onViewCreated reads
                    // it from storage instead of calling the server.
                    response.body()?.saveProfile(requireContext())
                    setData(response.body()?.data?.attributes)
                    MainActivity.instance?.showProfile(response.body()!!)
                }
                else{
                    showErrorMessage(requireContext(), response.errorBody()?.charStream()!!)
                }
            }

            override fun onFailure(call: Call<ProfileResponse>, t: Throwable) {
                super.onFailure(call, t)
                progressDialog.dismiss()
            }
        })
    }

    /**
     * Each field is copied only when non-empty. A cleared field keeps whatever value this fragment
     * stored before, or null if it never stored one; the password pair starts from null each time.
     */
    private fun sendUpdate()
    {
        if (requireView().findViewById<EditText>(R.id.edtFirstName).text.toString().isNotEmpty())
        {
            firstName = requireView().findViewById<EditText>(R.id.edtFirstName).text.toString()
            requireView().findViewById<TextView>(R.id.nameError).visibility = View.GONE
        }
        else{
            requireView().findViewById<TextView>(R.id.nameError).visibility = View.VISIBLE
        }

        if (requireView().findViewById<EditText>(R.id.edtLastName).text.toString().isNotEmpty())
        {
            lastName = requireView().findViewById<EditText>(R.id.edtLastName).text.toString()
            requireView().findViewById<TextView>(R.id.lstNameError).visibility = View.GONE
        }
        else{
            requireView().findViewById<TextView>(R.id.lstNameError).visibility = View.VISIBLE
        }
        if (requireView().findViewById<EditText>(R.id.edtEmail).text.toString().isNotEmpty())
        {
            email = requireView().findViewById<EditText>(R.id.edtEmail).text.toString()
        }
        if (requireView().findViewById<EditText>(R.id.edtAddress).text.toString().isNotEmpty())
        {
            address = requireView().findViewById<EditText>(R.id.edtAddress).text.toString()
        }
        if (requireView().findViewById<EditText>(R.id.edtPostCode).text.toString().isNotEmpty())
        {
            postCode = requireView().findViewById<EditText>(R.id.edtPostCode).text.toString()
        }
        password = null
        confirmPassword = null
        if (requireView().findViewById<EditText>(R.id.edtPassword).text.toString().isNotEmpty())
        {
            password = requireView().findViewById<EditText>(R.id.edtPassword).text.toString()
        }
        if (requireView().findViewById<EditText>(R.id.edtConfirmPwd).text.toString().isNotEmpty())
        {
            confirmPassword = requireView().findViewById<EditText>(R.id.edtConfirmPwd).text.toString()
        }

        // changePass runs first, so both password labels update even when a name is empty. Names
        // are read again from the form because firstName and lastName can still hold older values
        // after a field is cleared.
        if (changepass) {
            if (changePass() && requireView().findViewById<EditText>(R.id.edtFirstName).text.toString().isNotEmpty() && requireView().findViewById<EditText>(R.id.edtLastName).text.toString().isNotEmpty()) {
                updateRequest()
            }
        }

        else{
            // With the switch off the password fields still hold the mask text, so password
            // carries that text with changepass false.
            if (requireView().findViewById<EditText>(R.id.edtFirstName).text.toString().isNotEmpty() && requireView().findViewById<EditText>(R.id.edtLastName).text.toString().isNotEmpty()) {
                updateRequest()
            }
        }

    }

    private fun updateRequest()
    {
        progressDialog.show()


        // Captured before the call so the reply can still save the profile after the fragment
        // loses its context.
        val context = requireContext()
        // The arguments go in this order: first name, last name, email, password, change flag,
        // address, title, post code.
        authEndpoints.updateProfile(AuthEndpoints.ProfileUpdate(firstName,lastName,email,password,changepass,address,title,postCode)).enqueue(object : CustomCallBack<ProfileResponse>(context){
            override fun onResponse(call: Call<ProfileResponse>, response: Response<ProfileResponse>) {
                super.onResponse(call, response)
                progressDialog.dismiss()
                // The saved profile follows the server even when the screen has gone meanwhile.
                if (response.isSuccessful) response.body()?.saveProfile(context)
                if (view == null) return
                if (response.isSuccessful) {
                    // After a success the profile is fetched again, so setData turns the switch
                    // off, and initFragment masks the password fields again.
                    CustomToastMessage(requireContext(),getString(R.string.update_successful),true)
                    getProfile()
                    initFragment()

                } else {
                    showErrorMessage(requireContext(), response.errorBody()?.charStream()!!)
                }
            }

            override fun onFailure(call: Call<ProfileResponse>, t: Throwable) {
                super.onFailure(call, t)
                progressDialog.dismiss()
            }
        })

    }

    private fun changePass(): Boolean {

            // The password fields hold the literal "*********" as a mask while the switch is off,
            // so that text counts the same as an empty field. The length rule below sets the error
            // label and is checked again in the return value.
            if (password != null && !password.equals("*********"))
            {
                // Only the label is set here; the return value applies the same length rule again.
                if (password!!.length < 8)
                {
                    requireView().findViewById<TextView>(R.id.pwdError).visibility = View.VISIBLE
                    requireView().findViewById<TextView>(R.id.pwdError).text = getString(R.string.pwdLenghtBigEight)
                }
                else{
                    requireView().findViewById<TextView>(R.id.pwdError).visibility = View.GONE
                }
            }
            else
            {
                requireView().findViewById<TextView>(R.id.pwdError).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.pwdError).text = getString(R.string.required)
            }

        // The confirmation is checked even when the password failed. An empty or masked
        // confirmation shows the required label, and any other value must equal password exactly.
        if (confirmPassword != null && !confirmPassword.equals("*********"))
        {
            if (confirmPassword != password)
            {
                requireView().findViewById<TextView>(R.id.confirmError).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.confirmError).text = getString(R.string.pwd_not_match)
            }

            else{
                requireView().findViewById<TextView>(R.id.confirmError).visibility = View.GONE
            }
        }
        else{
            requireView().findViewById<TextView>(R.id.confirmError).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.confirmError).text = getString(R.string.required)
        }

        // True only when password has 8 or more characters, equals the confirmation and is not the
        // mask. Example: "abc" in both fields returns false while the too-short label is shown.
        return (password?.length ?: 0) >= 8 && confirmPassword ==  password && !password.equals("*********")


    }


    /**
     * Fills the form from server attributes and resets the switch and changepass. Setting
     * isChecked from code does not run the switch's click listener, so this does not mask or clear
     * the password fields. Null attributes leave every field empty.
     */
    private fun setData(attributes: Attributes?){
        requireView().findViewById<SwitchCompat>(R.id.passwordChange).isChecked = false
        changepass = false

            // capitalize upper-cases only the first character. Example: "ali" becomes "Ali"; the
            // rest stays as stored.
            requireView().findViewById<EditText>(R.id.edtFirstName).setText(attributes?.first_name?.capitalize(Locale.ROOT))
            requireView().findViewById<EditText>(R.id.edtLastName).setText(attributes?.last_name?.capitalize(Locale.ROOT))
            requireView().findViewById<TextView>(R.id.fullName).text = attributes?.full_name?.capitalize(Locale.ROOT)
            requireView().findViewById<EditText>(R.id.edtEmail).setText(attributes?.email)
            if (attributes?.title != null)
            {
                // The match ignores case. Example: "MRS" from the server matches "Mrs" and selects
                // index 2. A title with no match leaves the spinner where it was.
                for (i in 0 until titleList!!.size)
                {
                     if (attributes.title.equals(titleList!![i], true))
                     {
                         requireView().findViewById<Spinner>(R.id.spinnerTitle)?.setSelection(i)
                     }

                }
            }
            // Post code and address are shown as stored, with no capitalizing.
            requireView().findViewById<EditText>(R.id.edtPostCode).setText(attributes?.post_code)
            requireView().findViewById<EditText>(R.id.edtAddress).setText(attributes?.address)


    }




}
