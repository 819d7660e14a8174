/*
 * Shows a contact screen that works in one of two modes, chosen once in initFragment from the
 * stored profile. Guests fill in name, email, subject and message and send a contact message.
 * Signed-in users get two tabs: one to create a ticket and one to list their tickets.
 * onViewCreated builds the ticket endpoints, runs initFragment and then wires the listeners, and
 * the shared userType field sends the send button either to required() plus sendMessage or to
 * createTicket. getTickets fills a TicketsAdapter and the unread badge, a tapped row opens
 * TicketDetailActivity with that ticket, and the social icons open pages through ACTION_VIEW
 * intents.
 */
package com.pritafen.islamchannelapp.fragment.mainFragments

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import com.pritafen.islamchannelapp.EMAIL_PATTERN
import com.pritafen.islamchannelapp.R
import com.pritafen.islamchannelapp.activity.TicketDetailActivity
import com.pritafen.islamchannelapp.adapter.RecyclerViewOnClick
import com.pritafen.islamchannelapp.adapter.TicketsAdapter
import com.pritafen.islamchannelapp.clearFlags
import com.pritafen.islamchannelapp.model.authModels.AuthData
import com.pritafen.islamchannelapp.model.authModels.ProfileResponse
import com.pritafen.islamchannelapp.model.campaignModels.CharitiesModel
import com.pritafen.islamchannelapp.network.Api
import com.pritafen.islamchannelapp.network.CustomCallBack
import com.pritafen.islamchannelapp.network.endpoints.TicketEndpoints
import com.pritafen.islamchannelapp.progressDialog
import com.pritafen.islamchannelapp.setFlags
import com.pritafen.islamchannelapp.ui.ProgressDialog
import com.pritafen.islamchannelapp.utils.CustomToastMessage
import com.pritafen.islamchannelapp.utils.showErrorMessage
import kotlinx.android.synthetic.main.fragment_contact_us.*
import retrofit2.Call
import retrofit2.Response

/**
 * Acts as the RecyclerViewOnClick handed to each TicketsAdapter it builds, so row taps come back
 * to onItemClick with the row position.
 */
class ContactUsFragment : Fragment(), RecyclerViewOnClick {
    private var subject: String? = null
    /**
     * Holds the text last read from edtMessage by required() or createTicket; sendMessage posts
     * this stored value rather than reading the field again.
     */
    var message: String? = null
    private var profileResponse: ProfileResponse? = null
    /**
     * Guests get this from the two name fields in required(), and signed-in users from the profile
     * in initFragment; in both cases it is the first name, a space and the last name.
     */
    var name: String? = null
    var email: String? = null
    /**
     * Assigned only when getTickets receives a non-empty list, and onItemClick reads its data, so
     * a tap can only come after such a response.
     */
    lateinit var adapter: TicketsAdapter
    var type = 0
    /**
     * Overwritten by each social icon click with the result of the package lookup; it is only read
     * inside that same click.
     */
    private lateinit var applicationInfo: ApplicationInfo
    // 0 = guest (sends a contact message), 1 = logged-in user (creates a ticket)
    private var userType = 0
    private lateinit var ticketEndpoints: TicketEndpoints

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_contact_us, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Must be created before initFragment and before onResume, because onResume calls
        // getTickets for signed-in users and that goes through this field.
        ticketEndpoints = Api(requireContext()).ticketEndpoints()
        rvTicketList?.layoutManager = LinearLayoutManager(requireContext())
        // Runs before setClickEvents so that userType and the visible sections are already set
        // when the send button can first be pressed.
        initFragment()

        setClickEvents()
    }

    private fun setClickEvents() {
        facebook_image_view.setOnClickListener {

            try {
                // getApplicationInfo throws NameNotFoundException when the package is not
                // installed, and the catch below then opens the web page instead; an installed but
                // disabled app takes the else branch to the same web page.
                applicationInfo =
                        context?.packageManager!!.getApplicationInfo("com.facebook.katana", 0)
                if (applicationInfo.enabled) {
                    val fbPage: String = "https://www.facebook.com/examplebroadcaster/"
                    val intent = Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("fb://facewebmodal/f?href=$fbPage")
                    )
                    startActivity(intent)

                } else {
                    val intent = Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://www.facebook.com/examplebroadcaster/")
                    )
                    startActivity(intent)
                }
            } catch (exception: PackageManager.NameNotFoundException) {
                val intent = Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://www.facebook.com/examplebroadcaster/")
                )
                startActivity(intent)
            }
        }

        twitter_image_view.setOnClickListener {

            try {
                // Each branch of this lookup starts the same ACTION_VIEW intent for the web
                // address, so every outcome opens the same link.
                applicationInfo =
                        context?.packageManager!!.getApplicationInfo("com.twitter.android", 0)
                if (applicationInfo.enabled) {
                    val intent = Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://twitter.com/ExampleBroadcaster?ref_src=twsrc%5Egoogle%7Ctwcamp%5Eserp%7Ctwgr%5Eauthor")
                    )
                    startActivity(intent)

                } else {
                    val intent = Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://twitter.com/ExampleBroadcaster?ref_src=twsrc%5Egoogle%7Ctwcamp%5Eserp%7Ctwgr%5Eauthor")
                    )
                    startActivity(intent)
                }
            } catch (exception: PackageManager.NameNotFoundException) {
                val intent = Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://twitter.com/ExampleBroadcaster?ref_src=twsrc%5Egoogle%7Ctwcamp%5Eserp%7Ctwgr%5Eauthor")
                )
                startActivity(intent)
            }
        }

        youtube_image_view.setOnClickListener {

            // Unlike the other icons, this one does no package lookup and always opens the web
            // address directly.
            val intent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://www.youtube.com/channel/EXAMPLE_CHANNEL_ID")
            )
            startActivity(intent)

        }

        instagram_image_view.setOnClickListener {

            try {
                // As with the other lookups, every branch here opens the same web address.
                applicationInfo =
                    context?.packageManager!!.getApplicationInfo("com.instagram.android", 0)
                if (applicationInfo.enabled) {
                    val intent = Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://www.instagram.com/examplebroadcaster/")
                    )
                    startActivity(intent)
                } else {
                    val intent = Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://www.instagram.com/examplebroadcaster/")
                    )
                    startActivity(intent)
                }
            } catch (exception: PackageManager.NameNotFoundException) {
                val intent = Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://www.instagram.com/examplebroadcaster/")
                )
                startActivity(intent)
            }
        }

        btnSendMessage.setOnClickListener {
            // Guests must pass required() before sendMessage runs, while createTicket does its own
            // subject and message checks.
            if (userType == 0) {
                if (required()) {
                    sendMessage()
                }
            } else {
                createTicket()
            }
        }

        // getTickets resets isRefreshing on both response and failure, so the spinner stops either
        // way.
        swipe.setOnRefreshListener { getTickets() }

        // These two tab headers switch between the form (0) and the list (1); choosing the list
        // also fetches tickets.
        createTicket.setOnClickListener { setTop(0) }

        myTicket.setOnClickListener { setTop(1) }
    }

    /**
     * Sets each error label on its own, so an empty subject and an empty message both show their
     * errors in the same press.
     */
    private fun createTicket() {

        subject = edtSubject.text.toString()
        message = edtMessage.text.toString()
        if (subject.isNullOrEmpty()) {
            subjectError.visibility = View.VISIBLE
        } else {
            subjectError.visibility = View.GONE
        }

        if (message.isNullOrEmpty()) {
            messageError.visibility = View.VISIBLE
        } else {
            messageError.visibility = View.GONE
        }


        // The request is sent only when both fields are non-empty, and that check is what makes
        // the !! on subject and message below hold.
        if (!subject.isNullOrEmpty() && !message.isNullOrEmpty()) {
            progressDialog.show()
            ticketEndpoints.createTicket(
                TicketEndpoints.CreateTicket(
                    subject!!,
                    message!!
                )
            )
                .enqueue(object : CustomCallBack<AuthData?>(requireContext()) {
                    override fun onResponse(
                        call: Call<AuthData?>,
                        response: Response<AuthData?>
                    ) {
                        super.onResponse(call, response)
                        // The dialog is dismissed before the view check so it is not left showing
                        // if the view is gone when the reply arrives.
                        progressDialog.dismiss()
                        // The reply can arrive after the view is destroyed, and the synthetic view
                        // references below would then be unusable, so the method stops here.
                        if (view == null) return
                        if (response.isSuccessful) {
                            CustomToastMessage(
                                requireContext(),
                                response.body()?.message,
                                true
                            )
                            // Only subject and message are cleared, since signed-in users have no
                            // name or email fields to reset.
                            edtSubject.text.clear()
                            edtMessage.text.clear()
                        } else {
                            showErrorMessage(
                                requireContext(),
                                response.errorBody()?.charStream()!!
                            )
                        }
                    }

                    override fun onFailure(call: Call<AuthData?>, t: Throwable) {
                        super.onFailure(call, t)
                        progressDialog.dismiss()
                    }
                })
        }
    }

    /**
     * Reads the form into the shared fields, shows or hides each error label, and returns true
     * only when the email matches EMAIL_PATTERN and first name, last name, subject and message are
     * all non-empty.
     */
    private fun required(): Boolean {
        if (profileResponse == null) {
            // For example, "Sara" and "Ali" give "Sara Ali", and two empty fields give a single
            // space, so the name checks below use the fields themselves rather than this value.
            name = edtFirstName.text.toString() + " "
            name += edtLastName.text.toString()
            email = edtEmail.text.toString()
        }
        subject = edtSubject.text.toString()
        message = edtMessage.text.toString()


        // An empty email shows the required text, and a non-empty one that fails the pattern shows
        // the validity text in the same label.
        if (email.isNullOrEmpty()) {
            emailError.visibility = View.VISIBLE
            emailError.text = getString(R.string.required)
        } else {
            if (!EMAIL_PATTERN.matcher(email!!).matches()) {
                emailError.visibility = View.VISIBLE
                emailError.text = getString(R.string.email_valid)
            } else {
                emailError.visibility = View.GONE
            }
        }

        if (edtFirstName.text.toString().isEmpty()) {
            nameError.visibility = View.VISIBLE
        } else {
            nameError.visibility = View.GONE
        }

        if (edtLastName.text.toString().isEmpty()) {
            lastNameError.visibility = View.VISIBLE
        } else {
            lastNameError.visibility = View.GONE
        }

        if (subject.isNullOrEmpty()) {
            subjectError.visibility = View.VISIBLE
        } else {
            subjectError.visibility = View.GONE
        }

        if (message.isNullOrEmpty()) {
            messageError.visibility = View.VISIBLE
        } else {
            messageError.visibility = View.GONE
        }

        // The email check comes first and short-circuits the rest. On the guest path email was
        // just set from the text field, so it is non-null here.
        return if (EMAIL_PATTERN.matcher(email!!).matches()) {
            edtFirstName.text.isNotEmpty() && edtLastName.text.isNotEmpty() && !subject.isNullOrEmpty() && !message.isNullOrEmpty()
        } else
            false
    }


    /**
     * Posts the name, email, subject and message stored by required(), so it must run only after
     * required() returns true.
     */
    private fun sendMessage() {
        progressDialog.show()
        ticketEndpoints.sendMessage(
            TicketEndpoints.ContactUsModel(
                name,
                email,
                subject,
                message
            )
        ).enqueue(object : CustomCallBack<AuthData?>(requireContext()) {
            override fun onResponse(call: Call<AuthData?>, response: Response<AuthData?>) {
                super.onResponse(call, response)
                progressDialog.dismiss()
                if (view == null) return
                if (response.isSuccessful) {
                    CustomToastMessage(requireContext(), response.body()?.message, true)

                    // On success all five guest fields are cleared; on an error response the typed
                    // text stays as entered.
                    edtEmail.text.clear()
                    edtLastName.text.clear()
                    edtFirstName.text.clear()
                    edtSubject.text.clear()
                    edtMessage.text.clear()

                } else {
                    showErrorMessage(requireContext(), response.errorBody()?.charStream()!!)
                }
            }

            override fun onFailure(call: Call<AuthData?>, t: Throwable) {
                super.onFailure(call, t)
                progressDialog.dismiss()
            }
        })
    }

    private fun initFragment() {
        // Assigns the shared progressDialog that createTicket and sendMessage show and dismiss, so
        // this has to run before any send can happen.
        progressDialog = ProgressDialog(requireContext())
        profileResponse = ProfileResponse.getProfileInfo(requireContext())

        // A stored profile means a signed-in user: userType becomes 1, the guest fields are
        // hidden, and name and email come from the profile.
        if (profileResponse != null) {
            guestUser.visibility = View.GONE
            userType = 1
            tabs.visibility = View.VISIBLE

            name = profileResponse?.data?.attributes?.name + " "
            name += profileResponse?.data?.attributes?.last_name
            email = profileResponse?.data?.attributes?.email

            // Signed-in users start on the form tab. The list is fetched by onResume or when the
            // list tab is chosen.
            setTop(0)

        } else {
            userType = 0
            guestUser.visibility = View.VISIBLE
            tabs.visibility = View.GONE
        }

    }

    // 0 shows the message form, 1 shows the ticket list
    private fun setTop(type: Int) {
        // Any value other than 0 or 1 changes nothing. The parameter hides the field named type,
        // which this method never touches.
        when (type) {
            0 -> {
                sendMessage.visibility = View.VISIBLE
                btnSendMessage.visibility = View.VISIBLE
                linearSocial.visibility = View.VISIBLE
                swipe.visibility = View.GONE
                // The active tab gets black text and a black underline, and the other tab is
                // dimmed with light_black text and a line_color underline; case 1 swaps these.
                txtCreate.setTextColor(ContextCompat.getColor(requireContext(), R.color.black))
                line1.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.black))

                txtMyTicket.setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.light_black
                    )
                )
                line2.setBackgroundColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.line_color
                    )
                )
                notError.visibility = View.GONE

            }
            1 -> {
                sendMessage.visibility = View.GONE
                btnSendMessage.visibility = View.GONE
                linearSocial.visibility = View.GONE
                swipe.visibility = View.VISIBLE

                txtCreate.setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.light_black
                    )
                )
                line1.setBackgroundColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.line_color
                    )
                )

                txtMyTicket.setTextColor(ContextCompat.getColor(requireContext(), R.color.black))
                line2.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.black))

                getTickets()
            }
        }
    }

    /**
     * Shows no progress dialog. Progress is shown only by the swipe spinner during a
     * pull-to-refresh.
     */
    private fun getTickets() {

        ticketEndpoints.getTickets()
            .enqueue(object : CustomCallBack<CharitiesModel?>(requireContext()) {
                override fun onResponse(
                    call: Call<CharitiesModel?>,
                    response: Response<CharitiesModel?>
                ) {
                    super.onResponse(call, response)
                    if (view == null) return
                    swipe.isRefreshing = false
                    // A null body, null data or an empty list all count as zero, so the else
                    // branch covers each of them.
                    if ((response.body()?.data?.size ?: 0) > 0) {
                        notError.visibility = View.GONE
                        // A new adapter is built on each successful load. The size check above
                        // guarantees data is non-null for the !! here.
                        adapter = TicketsAdapter(
                            response.body()?.data!!, this@ContactUsFragment
                        )
                        rvTicketList.adapter = adapter
                        // Count tickets with unread messages for the badge
                        var count = 0
                        for (data in response.body()?.data!!) {
                            if (data.attributes?.has_unread_message == true) {
                                count++
                            }
                        }
                        // For example, three tickets of which two have has_unread_message set to
                        // true give a badge of 2; a null flag does not count.
                        countIcon.setBadgeValue(count)

                    } else {
                        // An empty or missing list only shows notError and leaves the adapter
                        // and badge unchanged.
                        notError.visibility = View.VISIBLE
                    }
                }

                override fun onFailure(call: Call<CharitiesModel?>, t: Throwable) {
                    super.onFailure(call, t)
                    // Only the spinner is reset on failure, so the list and badge keep what was
                    // last loaded.
                    if (view == null) return
                    swipe.isRefreshing = false
                }
            })
    }

    override fun onItemClick(position: Int) {
        // Sets flags on the activity before the detail screen opens, and onResume clears them
        // again when this fragment returns.
        setFlags(requireActivity())
        val intent = Intent(requireContext(), TicketDetailActivity::class.java)
        // Passes the ticket at the tapped position from the current adapter's data, so the
        // position refers to the list from the latest successful load.
        intent.putExtra("ticketData", adapter.data[position])
        startActivity(intent)

    }

    override fun onResume() {
        super.onResume()
        // Undoes setFlags from onItemClick. It runs on every resume, including the first one.
        clearFlags(requireActivity())
        // Reloads on every resume of a signed-in donor, so the list and unread badge are fetched
        // again after coming back from a ticket.
        if (userType == 1) getTickets()
    }

}
