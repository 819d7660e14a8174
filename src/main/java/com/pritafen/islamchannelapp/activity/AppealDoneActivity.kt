/*
 * Shows the confirmation screen after an appeal donation. It reads the charity data and reference
 * number from the launch extras, shows the reference in bold, and asks MainActivity to refresh its
 * notification list. It offers three actions: go home, start a monthly donation for the same
 * charity, or share the donation, which first checks storage permission on API 23 and above.
 */
package com.pritafen.islamchannelapp.activity

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import com.pritafen.islamchannelapp.R
import com.pritafen.islamchannelapp.REQUEST_PERMISSION
import com.pritafen.islamchannelapp.model.campaignModels.CharityData
import com.pritafen.islamchannelapp.utils.shareDonation

class AppealDoneActivity : BaseActivity() {
    lateinit var data : CharityData
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_appeal_done)




        val bundle = intent.extras

        // The "appeal" extra is required: the non-null cast throws if the bundle or the extra is
        // missing. The listeners below use this local value.
        val data = bundle?.getSerializable("appeal") as CharityData
        val title = findViewById<TextView>(R.id.toolbar_title)
        title.setText(getString(R.string.tonight_s_appeal))
        val linear = findViewById<LinearLayout>(R.id.linear)
        linear.visibility = View.GONE
        val btnHome = findViewById<Button>(R.id.btnHome)
        btnHome.visibility = View.VISIBLE

        var refnumber = bundle.getString("ref")
        // The font and bold tags make fromHtml render the number in bold. A missing "ref" is
        // printed as "null".
        refnumber = "<font><b>$refnumber</b></font>"
        val btnRef = findViewById<TextView>(R.id.btnRef)
        btnRef.text = HtmlCompat.fromHtml("Your reference number: $refnumber",HtmlCompat.FROM_HTML_MODE_LEGACY)


        // The safe call skips the refresh when no MainActivity instance exists.
        MainActivity.instance?.getNotificationList(-1)
        // The charity name is bolded and underlined through the HTML tags. A null attributes
        // object shows "null" in the text.
        val monthlyDonateText = getString(R.string.making_monthly_donate) + " <b><u>"+data.attributes?.name + "</u></b> "
        val btnMonthlyDonate = findViewById<TextView>(R.id.btnMonthlyDonate)

        btnMonthlyDonate.text = Html.fromHtml(monthlyDonateText)
        btnHome.setOnClickListener {
            finish()
        }
        btnMonthlyDonate.setOnClickListener {
            // Passes the same CharityData on under "charityData", then finishes so that Back does
            // not return to this screen.
            val intent = Intent(this, MonthlyDonationActivity::class.java)
            intent.putExtra("charityData", data)
            startActivity(intent)
            finish()
        }
        findViewById<Toolbar>(R.id.toolbar2).setNavigationOnClickListener {
            finish()
        }
        findViewById<TextView>(R.id.btnShare2).setOnClickListener {
            // Below API 23 write access is granted at install, so the tap shares at once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val writePermission = ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                val listPermissionsNeeded: MutableList<String> =
                    ArrayList()
                // Exactly one branch below runs: a granted permission shares at once, and a
                // missing one only requests permissions.
                if (writePermission != PackageManager.PERMISSION_GRANTED) {
                    listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)

                }

                if (writePermission == PackageManager.PERMISSION_GRANTED)
                {
                    shareDonation(this)
                }
                if (listPermissionsNeeded.isNotEmpty()) {
                    // Asks for storage write and phone-state access together under
                    // REQUEST_PERMISSION. This tap does not share.
                    ActivityCompat.requestPermissions(this,
                        arrayOf(
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_PHONE_STATE),
                        REQUEST_PERMISSION)
                }
            } else shareDonation(this)
        }
    }
}
