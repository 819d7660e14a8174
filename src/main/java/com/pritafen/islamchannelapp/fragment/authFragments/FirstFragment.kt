/*
 * Landing screen of the sign-in flow: one button opens MainActivity at once, two move through the
 * navigation graph to the login or register screen, and two start Google or Facebook sign-in. A
 * social click first registers a receiver that finishes the host activity on a "finish_activity"
 * broadcast, then starts the provider's flow, then calls setFlags. Provider results come back
 * through onActivityResult, which hands every result to callbackManager and Google's RC_SIGN_IN
 * result to handleSignInResult. Other request codes, and every onResume, call clearFlags.
 */
package com.pritafen.islamchannelapp.fragment.authFragments

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.facebook.login.LoginManager
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.pritafen.islamchannelapp.RC_SIGN_IN
import com.pritafen.islamchannelapp.R
import com.pritafen.islamchannelapp.activity.MainActivity
import com.pritafen.islamchannelapp.callbackManager
import com.pritafen.islamchannelapp.clearFlags
import com.pritafen.islamchannelapp.permissions
import com.pritafen.islamchannelapp.setFlags
import com.pritafen.islamchannelapp.signInIntent
import com.pritafen.islamchannelapp.utils.handleSignInResult
import com.pritafen.islamchannelapp.utils.loginWithFacebook

class FirstFragment : Fragment() {
    // The receiver of the last Google or Facebook click, released by the next click and at destroy.
    private var finishReceiver: BroadcastReceiver? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_first, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Click listeners are wired here, not in onCreateView, because setClickEvents looks views
        // up through requireView, which throws until onCreateView has returned its view.
        setClickEvents()
    }

    private fun setClickEvents() {
        requireView().findViewById<TextView>(R.id.btnNext).setOnClickListener(object :View.OnClickListener{
            override fun onClick(p0: View?) {
                val intent = Intent(requireContext(),MainActivity::class.java)
                // CLEAR_TOP removes any activities above an existing MainActivity in the task, and
                // finishing the host next keeps Back from returning to this screen.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(intent)
                activity?.finish()
            }

        })
        requireView().findViewById<Button>(R.id.btnLogin).setOnClickListener(object :View.OnClickListener{
            override fun onClick(p0: View?) {
                findNavController().navigate(R.id.action_firstFragment_to_loginFragment)

            }
        })
        requireView().findViewById<Button>(R.id.btnRegister).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(p0: View?) {

                findNavController().navigate(R.id.action_firstFragment_to_registerFragment)
            }
        })
        requireView().findViewById<ImageView>(R.id.btnGmail)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(p0: View?) {
                    // The receiver is registered before the Google screen opens, so it is in place
                    // for any broadcast sent while that flow runs.
                    closeActivity()
                    startActivityForResult(signInIntent, RC_SIGN_IN)
                    setFlags(requireActivity())
                }
            })
        requireView().findViewById<ImageView>(R.id.btnFacebook)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(p0: View?) {
                    closeActivity()
                    // Passing the fragment makes the Facebook login result come back to this
                    // fragment's onActivityResult, which forwards it to callbackManager.
                    LoginManager.getInstance()
                        .logInWithReadPermissions(this@FirstFragment, permissions)
                    loginWithFacebook(
                        requireContext(),
                        callbackManager,
                        requireActivity()
                    )
                    setFlags(requireActivity())
                }

            })
    }
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every result goes to callbackManager before the request code is checked, so Facebook
        // results are never filtered out here.
        callbackManager.onActivityResult(requestCode, resultCode, data)
        if (requestCode == RC_SIGN_IN) {
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            handleSignInResult(requireContext(), task, true)
        }else{
            // Any request code other than RC_SIGN_IN, such as the Facebook one, ends with
            // clearFlags. The Google path does not call it here.
            clearFlags(requireActivity())
        }
    }
    private fun closeActivity(){
        // Finishes the host activity when a "finish_activity" broadcast arrives. Each Google or
        // Facebook click replaces the receiver of the click before.
        finishReceiver?.let { activity?.unregisterReceiver(it) }
        finishReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (intent?.action == "finish_activity") {
                    activity?.finish()
                }
            }
        }

        activity?.registerReceiver(finishReceiver,
            IntentFilter("finish_activity")
        )
    }
    override fun onDestroy() {
        super.onDestroy()
        // If no social button was clicked, finishReceiver is still null and nothing is
        // unregistered.
        finishReceiver?.let { activity?.unregisterReceiver(it) }
    }
    override fun onResume() {
        super.onResume()
        // Every return to this screen calls clearFlags, including after backing out of a
        // provider's sign-in screen.
        clearFlags(requireActivity())
    }

}
