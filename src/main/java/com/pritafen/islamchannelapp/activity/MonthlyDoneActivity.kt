/*
 * Shows the screen that confirms a finished monthly donation and links out to social pages.
 * onCreate puts the bold reference number from the "ref" extra on the screen, asks the shared
 * MainActivity instance to refresh its notifications, then swaps the visible controls and wires
 * the taps. The Facebook, Twitter and Instagram handlers look up the app package first and fall
 * back to the https page when it is missing. The home button, the toolbar icon and system back all
 * return to MainActivity with CLEAR_TOP and finish this screen. Sharing goes through
 * shareDonation, after a storage permission check on API 23 and above.
 */
package com.pritafen.islamchannelapp.activity

import android.Manifest
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat

import com.pritafen.islamchannelapp.R
import com.pritafen.islamchannelapp.REQUEST_PERMISSION
import com.pritafen.islamchannelapp.utils.shareDonation

import kotlinx.android.synthetic.main.monthly_donation_done.*

class MonthlyDoneActivity : AppCompatActivity() {

    // Set by the package lookup in the Facebook, Twitter and Instagram handlers; being lateinit,
    // it is read only in the Facebook branch, right after that lookup assigns it.
    private lateinit var appInfo: ApplicationInfo
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.monthly_donation_done)
        // The extras!! throws if the launching intent has no extras at all; a missing "ref" key
        // gives "null" in the template. Example: ref "A12" becomes <font><b>A12</b></font>.
        val ref = "<font><b>${intent.extras!!.getString("ref")}</b></font>"
        // Legacy mode turns the tags into spans, so only the number shows in bold after the plain
        // prefix.
        btnRef.text = HtmlCompat.fromHtml(
            "Your reference number: $ref",
            HtmlCompat.FROM_HTML_MODE_LEGACY
        )

        // The safe call skips the refresh when no MainActivity instance is held.
        MainActivity.instance?.getNotificationList(-1)

        // Runs after setContentView, because the synthetic view references need the inflated
        // layout.
        init()
        clickEvents()


    }

    private fun init() {
        toolbar_title.text = getString(R.string.monthly_donation)
        // Hides the linear section and shows the home button instead.
        linear.visibility = View.GONE
        btnHome.visibility = View.VISIBLE
    }

    private fun clickEvents() {

        // Goes through the overridden onBackPressed, so the toolbar icon acts like the home
        // button.
        toolbar2.setNavigationOnClickListener {
            onBackPressed()
        }

        btnHome.setOnClickListener {
            val intent = Intent(this, MainActivity::class.java).apply {
                // bring MainActivity back to the top, closing the activities above it
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP

            }
            startActivity(intent)
            // Finishing here removes this screen even if MainActivity was not already in the task
            // below it.
            this@MonthlyDoneActivity.finish()
        }

        facebook.setOnClickListener {
            val appPackage = "com.facebook.katana"
            val plainurl = "https://www.facebook.com/examplechannel/"

            // getApplicationInfo throws NameNotFoundException when the package is not installed;
            // the catch then opens the plain web URL.
            try {
                appInfo = packageManager?.getApplicationInfo(appPackage, 0)!!
                // An installed but disabled app reports enabled as false, and the else branch
                // opens the browser URL.
                if (appInfo.enabled) {
                    val facebookUrl = "fb://facewebmodal/f?href=$plainurl"
                    val facebookIntent = Intent(Intent.ACTION_VIEW, Uri.parse(facebookUrl))
                    startActivity(facebookIntent)
                } else {

                    val facebookIntent = Intent(Intent.ACTION_VIEW, Uri.parse(plainurl))
                    startActivity(facebookIntent)
                }

            } catch (e: PackageManager.NameNotFoundException) {

                val facebookIntent = Intent(Intent.ACTION_VIEW, Uri.parse(plainurl))
                startActivity(facebookIntent)
            }
        }
        twitter.setOnClickListener {
            val appPackage = "com.twitter.android"
            val plainurl =
                "https://twitter.com/ExampleChannel?ref_src=twsrc%5Egoogle%7Ctwcamp%5Eserp%7Ctwgr%5Eauthor"
            // Every path below starts ACTION_VIEW on the same https URL, and the system picks
            // which app handles it.
            try {
                appInfo = packageManager?.getApplicationInfo(appPackage, 0)!!

                if (applicationInfo.enabled) {
                    val twitterIntent = Intent(Intent.ACTION_VIEW, Uri.parse(plainurl))
                    startActivity(twitterIntent)
                } else {
                    val deepLink =
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse(plainurl)
                        )
                    startActivity(deepLink)
                }

            } catch (e: PackageManager.NameNotFoundException) {

                val deepLink =
                    Intent(Intent.ACTION_VIEW, Uri.parse(plainurl))
                startActivity(deepLink)
            }
        }
        // No package lookup here; the link is handed straight to whatever handles the https URL.
        youtube.setOnClickListener {
            val plainurl =
                "https://www.youtube.com/channel/EXAMPLE_CHANNEL_ID"

            val deepLink =
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(plainurl)
                )
            startActivity(deepLink)
        }
        instagram.setOnClickListener {


            val appPackage = "com.instagram.android"
            val plainurl = "https://www.instagram.com/examplechanneltv/"
            // As with Twitter, the installed, disabled and missing cases all open the same https
            // URL.
            try {
                appInfo = packageManager?.getApplicationInfo(appPackage, 0)!!

                if (applicationInfo.enabled) {
                    val deepLink =
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse(plainurl)
                        )
                    startActivity(deepLink)
                } else {


                    val deepLink =
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse(plainurl)
                        )
                    startActivity(deepLink)

                }
            } catch (e: PackageManager.NameNotFoundException) {
                val deepLink =
                    Intent(Intent.ACTION_VIEW, Uri.parse(plainurl))

                startActivity(deepLink)

            }
        }

        btnShare2.setOnClickListener {
            // The permission check and request run only on API 23 (M) and above. Below that,
            // write access is granted at install, so the tap shares at once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val writePermission = ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
                // Only the write permission can be added, so the list is empty exactly when write
                // access is granted.
                val permissions: MutableList<String> = ArrayList()
                if (writePermission != PackageManager.PERMISSION_GRANTED) {
                    permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                }
                // If access is not granted, this tap does not share and the request below is made
                // instead.
                if (writePermission == PackageManager.PERMISSION_GRANTED) shareDonation(this)
                if (permissions.isNotEmpty()) {
                    // The dialog asks for both permissions in the array, and the request is tagged
                    // with REQUEST_PERMISSION.
                    ActivityCompat.requestPermissions(
                        this, arrayOf(
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_PHONE_STATE
                        ),
                        REQUEST_PERMISSION
                    )
                }
            } else shareDonation(this)
        }
    }


    // System back never returns to the screen below; it always brings MainActivity to the top and
    // finishes this one.
    override fun onBackPressed() {
        val intent = Intent(applicationContext, MainActivity::class.java).apply {
            // bring MainActivity back to the top, closing the activities above it
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP

        }
        startActivity(intent)
        this@MonthlyDoneActivity.finish()
    }

}
