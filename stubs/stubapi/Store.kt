// Stands in for the app's REST API (a server that can't be reached here): the state (donors, codes, tokens,
// donations, subscriptions, tickets, notifications) kept in memory and every /api/ path, seeded from data.json.
package stubapi

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.stripe.android.StripeStandIn
import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class Reply(val code: Int, val body: Any?, val type: String = "application/json; charset=utf-8")

class Donor(val id: Int, var email: String, var firstName: String = "", var lastName: String = "") {
    var password: String? = null
    var active = false
    var title: String? = null
    var address: String? = null
    var postCode: String? = null
    var code: String? = null
    var codeFor: String? = null
    val devices = mutableSetOf<String>()
    val cards = mutableListOf<Map<String, String>>()
    val notices = mutableListOf<Notice>()
}

class Notice(val type: String, val title: String, val body: String) {
    val id = UUID.randomUUID().toString()
    val created: Instant = Instant.now()
    var readAt: Instant? = null
}

class Donation(
    val id: Int, val donor: Donor?, val forType: String, val name: String?, val charityName: String?, val amount: Int,
    val donateType: Int?, val gateway: String, val giftAid: JsonObject?, val subs: List<Triple<Int, String?, Int>>,
    val installments: List<Installment>, val occasionId: Int?, val intentId: String, val ref: String
) {
    var status = "pending"
    val created: Instant = Instant.now()
}

class Installment(val date: String, val amount: Double) {
    var status = "pending"
}

class Subscription(val id: Int, val donor: Donor, val charity: JsonObject, var amount: Int, val gateway: String, val ref: String) {
    var status = "pending"
    val created: Instant = Instant.now()
}

class Ticket(val id: Int, val donor: Donor, val subject: String) {
    var status = "opened"
    var unread = false
    val created: Instant = Instant.now()
    val messages = mutableListOf<Triple<String, Boolean, Instant>>()
}

class Store(private val data: JsonObject) {
    var root = "http://127.0.0.1"
    val lastCode = ConcurrentHashMap<String, String>()
    private val random = SecureRandom()
    private val donors = mutableMapOf<String, Donor>()
    private val tokens = mutableMapOf<String, Donor>()
    private val resetCodeTokens = mutableMapOf<String, Donor>()
    private val resetTokens = mutableMapOf<String, Donor>()
    private val guestTokens = mutableMapOf<String, Donor>()
    private val donations = mutableListOf<Donation>()
    private val subscriptions = mutableListOf<Subscription>()
    private val tickets = mutableListOf<Ticket>()
    private val contacts = mutableListOf<JsonObject>()
    private var nextId = 1
    private val charities = data.list("charities")
    private val appeal = data.getAsJsonObject("today_appeal")
    private val occasion = data.getAsJsonObject("occasion")
    private val publicDonorPaths = setOf(
        "donor/login", "donor/register", "donor/activate", "donor/resend-code", "donor/forget-password",
        "donor/forget-password/check-code", "donor/forget-password/reset", "donor/check/facebook/token",
        "donor/check/google/token", "donor/guest", "donor/check-donation-token"
    )

    fun api(m: String, p: String, q: Map<String, String>, b: JsonObject, auth: String?): Reply {
        val token = auth?.removePrefix("Bearer")?.trim()?.takeIf { it.isNotEmpty() }
        val donor = token?.let { tokens[it] }
        val optional = p == "donate" || p.startsWith("confirm-donation/")
        val required = (p.startsWith("donor/") && p !in publicDonorPaths) || p.startsWith("monthly-donation/")
        if ((required || optional) && token != null && donor == null) return err(403, "Your session has ended. Please sign in again.")
        if (required && donor == null) return err(401, "Unauthenticated.")
        val d = donor ?: Donor(0, "") // read only on paths that require a donor
        val last = p.substringAfterLast('/')
        return when {
            m == "GET" && p == "home-page" -> ok(
                "data" to mapOf("charities" to list(charities.map(::charityJson)), "today_appeals" to appealJson())
            )
            m == "GET" && p == "home-page/charities" -> ok("data" to list(data.list("partners").map {
                mapOf("id" to it.int("id"), "type" to "partners",
                    "attributes" to mapOf("name" to it.str("name"), "description" to it.str("description"), "logo_url" to image(it.str("logo"))))
            }))
            m == "GET" && p.startsWith("home-page/charities/") -> charities.find { it.str("slug") == last }
                ?.let { ok("data" to charityJson(it) + ("relationships" to mapOf("campaigns" to list(it.list("campaigns").map(::campaignJson))))) }
                ?: err(404, "No charity was found for \"$last\".")
            m == "GET" && p == "donation-types" -> okList(data.list("donation_types").map {
                mapOf("id" to it.int("id"), "type" to "donation_types", "attributes" to mapOf("name" to it.str("name"), "is_active" to true))
            })
            m == "GET" && p == "occasions" -> ok("message" to "OK", "data" to occasionJson())
            m == "GET" && p.startsWith("find/") -> address(last, q["api-key"])
            m == "POST" && p == "donor/register" -> register(b)
            m == "POST" && p == "donor/activate" -> activate(b)
            m == "POST" && p == "donor/resend-code" -> resendCode(b)
            m == "POST" && p == "donor/login" -> login(b)
            m == "POST" && p == "donor/forget-password" -> forgetPassword(b)
            m == "POST" && p == "donor/forget-password/check-code" -> checkResetCode(b)
            m == "POST" && p == "donor/forget-password/reset" -> resetPassword(b)
            m == "POST" && p == "donor/check/google/token" -> social("google", b)
            m == "POST" && p == "donor/check/facebook/token" -> social("facebook", b)
            m == "POST" && p == "donor/guest" -> guest(b)
            m == "POST" && p == "donor/check-donation-token" -> checkDonationToken(b)
            m == "POST" && p == "donor/me" -> ok("message" to "OK", "data" to userJson(d))
            m == "GET" && p == "donor/profile" -> ok("data" to userJson(d))
            m == "PUT" && p == "donor/profile/update" -> updateProfile(d, b)
            m == "POST" && p == "donor/device" -> device(d, b)
            m == "POST" && p == "donor/logout" -> { tokens.remove(token); ok("message" to "You have been logged out.") }
            m == "POST" && p == "donor/refresh" -> { tokens.remove(token); signedIn(d, "Token refreshed.") }
            m == "GET" && p == "donor/notifications" -> okList(d.notices.map(::noticeJson))
            m == "GET" && p.startsWith("donor/notifications/mark-as-read/") -> d.notices.find { it.id == last }
                ?.let { it.readAt = it.readAt ?: Instant.now(); ok("message" to "Notification marked as read.") }
                ?: err(404, "Notification not found.")
            m == "POST" && p == "donor/payment-methods" -> ok("message" to "OK", "data" to d.cards)
            m == "POST" && p == "donor/client-secret" -> secretId("seti_").let {
                ok("message" to "OK", "data" to mapOf("client_secret" to it + "_secret_" + randomText(24), "payment_id" to it))
            }
            m == "POST" && p == "donate" -> donate(donor, b)
            m == "POST" && p.startsWith("confirm-donation/success/") -> confirm(donor, last, b)
            m == "POST" && p == "monthly-donation/subscribe" -> subscribe(d, b)
            m == "POST" && p == "monthly-donation/cancel" -> cancelSubscription(d, q["donation_id"]?.toIntOrNull())
            m == "PUT" && p == "monthly-donation/update" -> updateSubscription(d, b)
            m == "GET" && p == "donor/profile/donations" -> ok("data" to list(donations.filter { it.donor == d }.map(::donationJson)))
            m == "GET" && p == "donor/profile/monthly-donations" -> ok("data" to list(subscriptions.filter { it.donor == d }.map(::subscriptionJson)))
            m == "GET" && p == "donor/tickets" -> okList(tickets.filter { it.donor == d }.reversed().map(::ticketJson))
            m == "POST" && p == "donor/tickets" -> createTicket(d, b)
            m == "POST" && p == "donor/tickets/message" -> ticketMessage(d, b)
            m == "GET" && p.startsWith("donor/tickets/") -> showTicket(d, last.toIntOrNull())
            m == "POST" && p == "contact-us" -> contactUs(b)
            else -> err(404, "No route for $m /api/$p.")
        }
    }

    // ---- accounts, codes and tokens

    private fun register(b: JsonObject): Reply {
        val email = b.email()
        val errors = linkedMapOf<String, String>()
        if (b.str("first_name").isNullOrBlank()) errors["first_name"] = "The first name field is required."
        if (b.str("last_name").isNullOrBlank()) errors["last_name"] = "The last name field is required."
        if (email == null) errors["email"] = "The email must be a valid email address."
        else if (donors[email]?.password != null) errors["email"] = "The email has already been taken."
        if ((b.str("password")?.length ?: 0) < 8) errors["password"] = "The password must be at least 8 characters."
        if (errors.isNotEmpty()) return invalid(errors)
        val d = donors.getOrPut(email!!) { Donor(nextId++, email) }
        d.firstName = b.str("first_name")!!.trim()
        d.lastName = b.str("last_name")!!.trim()
        d.password = b.str("password")
        d.active = false
        sendCode(d, "activate")
        return ok("message" to "Registration successful. We have sent an activation code to $email.")
    }

    private fun activate(b: JsonObject): Reply {
        val d = b.email()?.let { donors[it] }
        if (d == null || d.codeFor != "activate" || d.code != b.str("code")?.trim())
            return invalid(mapOf("code" to "The activation code is invalid."))
        d.code = null
        d.codeFor = null
        d.active = true
        return signedIn(d, "Your account has been activated.")
    }

    private fun resendCode(b: JsonObject): Reply {
        val d = b.email()?.let { donors[it] } ?: return invalid(mapOf("email" to "We can't find an account with that email address."))
        val purpose = d.codeFor ?: (if (d.active) return invalid(mapOf("email" to "This account is already activated.")) else "activate")
        sendCode(d, purpose)
        return ok("message" to "A new code has been sent to ${d.email}.")
    }

    private fun login(b: JsonObject): Reply {
        val d = b.email()?.let { donors[it] }
        if (d?.password == null || d.password != b.str("password")) return err(401, "These credentials do not match our records.")
        if (!d.active) return err(409, "Your account is not activated yet. Enter the code we sent to ${d.email}.")
        return signedIn(d, "Logged in successfully.")
    }

    private fun forgetPassword(b: JsonObject): Reply {
        val d = b.email()?.let { donors[it] } ?: return invalid(mapOf("email" to "We can't find an account with that email address."))
        sendCode(d, "reset")
        val token = randomText(40)
        resetCodeTokens[token] = d
        val message = "We have sent a password reset code to ${d.email}."
        return ok("message" to message, "data" to mapOf("message" to message, "reset_password_code_token" to token))
    }

    private fun checkResetCode(b: JsonObject): Reply {
        val d = resetCodeTokens[b.str("reset_password_code_token")]
            ?: return invalid(mapOf("reset_password_code_token" to "This reset request is invalid or has expired."))
        if (d.codeFor != "reset" || d.code != b.str("code")?.trim()) return invalid(mapOf("code" to "The code is invalid."))
        d.code = null
        d.codeFor = null
        resetCodeTokens.values.removeIf { it == d }
        val token = randomText(40)
        resetTokens[token] = d
        return ok("message" to "Code confirmed.", "data" to mapOf("message" to "Code confirmed.", "reset_password_token" to token))
    }

    private fun resetPassword(b: JsonObject): Reply {
        val d = resetTokens[b.str("reset_password_token")]
            ?: return invalid(mapOf("reset_password_token" to "This reset request is invalid or has expired."))
        if ((b.str("password")?.length ?: 0) < 8) return invalid(mapOf("password" to "The password must be at least 8 characters."))
        resetTokens.values.removeIf { it == d }
        d.password = b.str("password")
        d.active = true
        return ok("message" to "Your password has been reset. You can now log in.")
    }

    /** The sign-in stand-ins hand out "google:<email>" and "facebook:<email>"; the account is made on first use. */
    private fun social(provider: String, b: JsonObject): Reply {
        val email = b.str("token")?.takeIf { it.startsWith("$provider:") }?.substringAfter(':')?.trim()?.lowercase()
        if (email == null || !email.matches(EMAIL)) return err(401, "The $provider token is invalid.")
        val d = donors.getOrPut(email) {
            val names = email.substringBefore('@').split('.', '_', '-').map { it.replaceFirstChar(Char::uppercaseChar) }
            Donor(nextId++, email, names.first(), names.drop(1).joinToString(" "))
        }
        d.active = true
        return signedIn(d, "Signed in with ${provider.replaceFirstChar(Char::uppercaseChar)}.", social = true)
    }

    private fun guest(b: JsonObject): Reply {
        val email = b.email() ?: return invalid(mapOf("email" to "The email must be a valid email address."))
        val d = donors.getOrPut(email) { Donor(nextId++, email, "Guest") }
        sendCode(d, "activate")
        val token = randomText(40)
        guestTokens[token] = d
        return ok("message" to "We have sent a confirmation code to $email.", "data" to mapOf("token" to token, "donor_id" to d.id))
    }

    private fun checkDonationToken(b: JsonObject): Reply {
        val token = b.str("token")
        val d = guestTokens[token] ?: return invalid(mapOf("token" to "This confirmation request is invalid or has expired."))
        if (d.codeFor != "activate" || d.code != b.str("code")?.trim()) return invalid(mapOf("code" to "The code is invalid."))
        d.code = null
        d.codeFor = null
        d.active = true
        return ok("message" to "Your email has been confirmed.", "data" to mapOf("token" to token, "donor_id" to d.id))
    }

    private fun updateProfile(d: Donor, b: JsonObject): Reply {
        val email = if (b.has("email") && !b.get("email").isJsonNull) b.email() else d.email
        val changePassword = b.get("change_password")?.takeUnless { it.isJsonNull }?.asBoolean == true
        val errors = linkedMapOf<String, String>()
        if (b.str("first_name")?.isBlank() == true) errors["first_name"] = "The first name field is required."
        if (b.str("last_name")?.isBlank() == true) errors["last_name"] = "The last name field is required."
        if (email == null) errors["email"] = "The email must be a valid email address."
        else if (email != d.email && donors.containsKey(email)) errors["email"] = "The email has already been taken."
        if (changePassword && (b.str("password")?.length ?: 0) < 8) errors["password"] = "The password must be at least 8 characters."
        if (errors.isNotEmpty()) return invalid(errors)
        if (email != d.email) {
            donors.remove(d.email)
            d.email = email!!
            donors[email] = d
        }
        d.firstName = b.str("first_name")?.trim() ?: d.firstName
        d.lastName = b.str("last_name")?.trim() ?: d.lastName
        d.title = b.str("title") ?: d.title
        d.address = b.str("address") ?: d.address
        d.postCode = b.str("post_code") ?: d.postCode
        if (changePassword) d.password = b.str("password")
        return ok("message" to "Your profile has been updated.", "data" to userJson(d))
    }

    private fun device(d: Donor, b: JsonObject): Reply {
        val type = b.str("device_type")
        val token = b.str("device_token")
        if (type.isNullOrBlank() || token.isNullOrBlank()) return invalid(mapOf("device_token" to "The device type and token are required."))
        d.devices.add("$type:$token")
        return ok("message" to "Device saved.")
    }

    private fun sendCode(d: Donor, purpose: String) {
        val code = (1..9).map { random.nextInt(10) }.joinToString("")
        d.code = code
        d.codeFor = purpose
        lastCode[d.email] = code
        println("stubapi mail to ${d.email}: your ${if (purpose == "reset") "password reset" else "confirmation"} code is $code")
    }

    private fun signedIn(d: Donor, message: String, social: Boolean = false): Reply {
        val token = randomText(48)
        tokens[token] = d
        val data = mapOf(
            "message" to message, "user" to userJson(d),
            "token" to mapOf("access_token" to token, "token_type" to "bearer", "expires_in" to 86400)
        )
        return if (social) ok("message" to message, "data" to data, "token" to token, "user_name" to d.firstName, "last_name" to d.lastName)
        else ok("message" to message, "data" to data)
    }

    // ---- donations, payments and subscriptions

    private fun donate(donor: Donor?, b: JsonObject): Reply {
        val total = b.int("total_amount") ?: 0
        val gateway = b.str("gateway") ?: ""
        val target = b.int("donationable_id")
        val errors = linkedMapOf<String, String>()
        if (total < 1) errors["total_amount"] = "The total amount must be at least 1."
        if (gateway !in GATEWAYS) errors["gateway"] = "The selected gateway is invalid."
        val charity = when (b.str("donation_for")) {
            "Charity" -> charities.find { it.int("id") == target }
            "Appeal" -> if (appeal.int("id") == target) charityOf(appeal.int("charity_id")) else null
            else -> null
        }
        if (charity == null) errors["donationable_id"] = "The selected charity or appeal is invalid."
        val type = b.int("donate_type")
        if (type != null && data.list("donation_types").none { it.int("id") == type })
            errors["donate_type"] = "The selected donation type is invalid."
        val campaigns = charity?.list("campaigns").orEmpty()
        val subs = b.list("sub_donations").map { s ->
            val campaign = campaigns.find { it.int("id") == s.int("id") }
            if (campaign == null) errors["sub_donations"] = "The selected campaign is invalid."
            Triple(s.int("id") ?: 0, campaign?.str("name"), s.int("amount") ?: 0)
        }
        val occasionId = b.int("occasion_id")
        if (occasionId != null && occasionId != occasion.int("id")) errors["occasion_id"] = "The selected occasion is invalid."
        val dates = b.get("donate_date_array")?.takeIf { it.isJsonObject }?.asJsonObject?.entrySet().orEmpty()
        val installments = dates.map { Installment(it.key, it.value.value()?.asString?.replace(",", "")?.toDoubleOrNull() ?: 0.0) }
        if (installments.any { it.amount <= 0 || runCatching { LocalDate.parse(it.date) }.isFailure })
            errors["donate_date_array"] = "Each split date needs a yyyy-MM-dd date and a positive amount."
        if (errors.isNotEmpty()) return invalid(errors)
        val name = if (b.str("donation_for") == "Appeal") appeal.str("name") else charity!!.str("name")
        val intent = if (gateway == "paypal") "PAYID-" + randomText(20).uppercase() else secretId("pi_")
        val donation = Donation(
            nextId++, donor, b.str("donation_for")!!, name, charity!!.str("name"), total, type, gateway,
            b.get("gift_aid")?.takeIf { it.isJsonObject }?.asJsonObject, subs,
            installments, occasionId, intent, reference()
        )
        donations.add(donation)
        val payment = if (gateway == "paypal") mapOf("redirect_link" to "$root/paypal/sandbox/checkout?payment_id=$intent")
        else mapOf("client_secret" to intent + "_secret_" + randomText(24))
        return ok("message" to "Donation created.", "data" to payment + mapOf("total_amount" to total.toDouble(), "payment_id" to intent))
    }

    /** Finds the donation by payment_intent_id (intent id, PayPal payment id, or whole client secret), else the donor's latest unpaid one. */
    private fun confirm(donor: Donor?, status: String, b: JsonObject): Reply {
        val intent = b.str("payment_intent_id")?.substringBefore("_secret_")
        val donation = donations.lastOrNull { intent != null && it.intentId == intent }
            ?: donations.lastOrNull { donor != null && it.donor == donor && it.status in UNPAID }
        if (donation == null || (donation.donor != null && donation.donor != donor)) return err(404, "No pending payment was found.")
        if (donation.status in UNPAID) {
            val paid = status == "true"
            val today = LocalDate.now().toString()
            donation.status = if (!paid) "failed" else if (donation.installments.isEmpty()) "done" else "active"
            donation.installments.forEach { it.status = if (!paid) "failed" else if (it.date <= today) "done" else "waiting" }
            if (paid) {
                if (donation.gateway == "stripe") saveCard(donation.donor, b.str("payment_method"))
                notify(donation.donor, "donation_completed", "Donation received",
                    "Thank you! Your donation of £%.2f to %s was received. Reference: %s"
                        .format(donation.amount.toDouble(), donation.name, donation.ref))
            }
        }
        if (donation.status == "failed") return err(402, NOT_PAID)
        return ok("message" to "Payment ${donation.status}.", "data" to mapOf("reference_key" to donation.ref))
    }

    private fun subscribe(d: Donor, b: JsonObject): Reply {
        val amount = b.int("amount") ?: 0
        val gateway = b.str("gateway") ?: ""
        val receiver = b.int("receiver_id")
        // A charity id, or tonight's appeal's id (the appeal's done screen passes the appeal), which subscribes to its charity.
        val charity = charities.find { it.int("id") == receiver } ?: if (appeal.int("id") == receiver) charityOf(appeal.int("charity_id")) else null
        val errors = linkedMapOf<String, String>()
        if (amount < 1) errors["amount"] = "The amount must be at least 1."
        if (gateway !in GATEWAYS) errors["gateway"] = "The selected gateway is invalid."
        if (charity == null) errors["receiver_id"] = "The selected charity is invalid."
        if (errors.isNotEmpty()) return invalid(errors)
        val method = b.str("payment_method")
        // A card is charged through Stripe, so the Stripe stand-in decides whether it pays.
        if (method != null && gateway != "paypal" && !StripeStandIn.paid) return err(402, NOT_PAID)
        val s = Subscription(nextId++, d, charity!!, amount, gateway, reference())
        subscriptions.add(s)
        if (method != null && gateway != "paypal") {
            s.status = "active"
            if (gateway == "stripe") saveCard(d, method)
            notify(d, "subscription_created", "Monthly donation set up",
                "Thank you! Your monthly donation of £%.2f to %s is set up. Reference: %s".format(amount.toDouble(), charity.str("name"), s.ref))
        }
        return ok("message" to "Your monthly donation is ${s.status}.", "data" to mapOf("reference_key" to s.ref))
    }

    private fun cancelSubscription(d: Donor, id: Int?): Reply {
        val s = subscriptions.find { it.id == id && it.donor == d } ?: return err(404, "Monthly donation not found.")
        if (s.status == "canceled") return invalid(mapOf("donation_id" to "This monthly donation is already canceled."))
        s.status = "canceled"
        return ok("message" to "Your monthly donation has been canceled.")
    }

    private fun updateSubscription(d: Donor, b: JsonObject): Reply {
        val s = subscriptions.find { it.id == b.int("donation_id") && it.donor == d } ?: return err(404, "Monthly donation not found.")
        if (s.status == "canceled") return invalid(mapOf("donation_id" to "A canceled monthly donation can't be changed."))
        val amount = b.int("amount") ?: 0
        if (amount < 1) return invalid(mapOf("amount" to "The amount must be at least 1."))
        s.amount = amount
        return ok("message" to "Your monthly donation has been updated.")
    }

    /** Card details come from a method id of the form pm_<brand>_<last4>_<month>_<year>_...; others are listed with unknown details. */
    private fun saveCard(d: Donor?, method: String?) {
        if (d == null || method == null || d.cards.any { it["id"] == method }) return
        val parts = Regex("pm_([a-z]+)_(\\d{4})_(\\d{1,2})_(\\d{4}).*").matchEntire(method)?.groupValues
        d.cards.add(mapOf("id" to method, "brand" to (parts?.get(1) ?: "card"), "last_four" to (parts?.get(2) ?: method.takeLast(4)),
            "exp_month" to (parts?.get(3) ?: "--"), "exp_year" to (parts?.get(4) ?: "----")))
    }

    // ---- tickets, contact messages and notifications

    private fun createTicket(d: Donor, b: JsonObject): Reply {
        val subject = b.str("subject")?.trim()
        val message = b.str("message")?.trim()
        if (subject.isNullOrEmpty() || message.isNullOrEmpty()) return invalid(mapOf("subject" to "The subject and message are required."))
        val t = Ticket(nextId++, d, subject)
        tickets.add(t)
        addMessage(t, message)
        return ok("message" to "Your ticket has been created.")
    }

    private fun ticketMessage(d: Donor, b: JsonObject): Reply {
        val t = tickets.find { it.id == b.int("ticket_id") && it.donor == d } ?: return err(404, "Ticket not found.")
        val message = b.str("message")?.trim()
        if (message.isNullOrEmpty()) return invalid(mapOf("message" to "The message field is required."))
        if (t.status == "closed") return invalid(mapOf("ticket_id" to "This ticket is closed."))
        addMessage(t, message)
        return ok("message" to "Message sent.")
    }

    /** The donor's message, then the support desk's automatic acknowledgement, which is unread and notified. */
    private fun addMessage(t: Ticket, message: String) {
        t.messages.add(Triple(message, false, Instant.now()))
        val reply = "Thank you for your message about \"${t.subject}\". Our support team has received it and will reply here soon."
        t.messages.add(Triple(reply, true, Instant.now()))
        t.unread = true
        notify(t.donor, "ticket_reply", "New reply to your ticket", "Support replied to your ticket \"${t.subject}\".")
    }

    private fun showTicket(d: Donor, id: Int?): Reply {
        val t = tickets.find { it.id == id && it.donor == d } ?: return err(404, "Ticket not found.")
        t.unread = false
        return okList(t.messages.mapIndexed { i, (body, fromAdmin, at) ->
            mapOf("id" to i + 1, "type" to "messages", "attributes" to mapOf("body" to body, "from_admin" to fromAdmin, "created_at" to stamp(at)))
        })
    }

    private fun contactUs(b: JsonObject): Reply {
        val errors = linkedMapOf<String, String>()
        listOf("name", "subject", "message").forEach { if (b.str(it).isNullOrBlank()) errors[it] = "The $it field is required." }
        if (b.email() == null) errors["email"] = "The email must be a valid email address."
        if (errors.isNotEmpty()) return invalid(errors)
        contacts.add(b)
        println("stubapi contact message from ${b.str("name")} <${b.email()}>: ${b.str("subject")}")
        return ok("message" to "Thank you, your message has been sent.")
    }

    private fun notify(d: Donor?, type: String, title: String, body: String) {
        d?.notices?.add(0, Notice(type, title, body))
    }

    // ---- catalogue from the data file

    private fun address(postcode: String, key: String?): Reply {
        if (key.isNullOrBlank()) return err(401, "An api-key is required.")
        val norm = { s: String -> s.replace(" ", "").uppercase() }
        val entry = data.getAsJsonObject("addresses").entrySet().find { norm(it.key) == norm(postcode) }?.value?.asJsonObject
            ?: return err(404, "No addresses were found for $postcode.")
        return ok("latitude" to entry.get("latitude").asDouble, "longitude" to entry.get("longitude").asDouble,
            "addresses" to entry.getAsJsonArray("addresses").map { it.asString })
    }

    fun storePage(id: String?): Reply {
        val store = data.getAsJsonObject("store")
        if (id != store.str("package")) return Reply(404, "<html><body>Not found</body></html>", "text/html; charset=utf-8")
        return Reply(200, "<html><body><h1>${store.str("package")}</h1><div>Current Version</div>" +
            "<span itemprop=\"softwareVersion\">${store.str("version")}</span></body></html>", "text/html; charset=utf-8")
    }

    /** The PayPal sandbox checkout page that redirect links open; its buttons lead to /paypal/return/success (when paid) or /cancel. */
    fun paypalPage(path: String, q: Map<String, String>): Reply {
        val id = q["payment_id"] ?: q["paymentId"]
        val donation = donations.find { it.intentId == id }
            ?: return Reply(404, "<html><body>Unknown payment</body></html>", "text/html; charset=utf-8")
        val body = if (path == "/paypal/sandbox/checkout") "<h1>PayPal sandbox</h1><p>Pay £${donation.amount} to ${donation.name}</p>" +
            (if (PayPalStandIn.paid) "<a href=\"$root/paypal/return/success?paymentId=$id\">Pay now</a> " else "") +
            "<a href=\"$root/paypal/return/cancel?paymentId=$id\">Cancel</a>"
        else "<p>Payment ${path.substringAfterLast('/')}. Returning to the app.</p>"
        return Reply(200, "<html><body>$body</body></html>", "text/html; charset=utf-8")
    }

    private fun charityOf(id: Int?) = charities.find { it.int("id") == id }

    private fun charityJson(c: JsonObject) = mapOf(
        "id" to c.int("id"), "type" to "charities", "links" to mapOf("self" to "$root/api/home-page/charities/${c.str("slug")}"),
        "attributes" to mapOf(
            "name" to c.str("name"), "slug" to c.str("slug"), "description" to c.str("description"), "is_active" to true,
            "paypal_email" to c.str("paypal_email"), "logo_url" to image(c.str("logo")), "cover_image_url" to image(c.str("cover"))
        )
    )

    private fun campaignJson(c: JsonObject) = mapOf(
        "id" to c.int("id"), "type" to "campaigns",
        "attributes" to mapOf("name" to c.str("name"), "description" to c.str("description"),
            "zakat_applicable" to (c.get("zakat_applicable")?.asBoolean ?: false), "is_active" to true),
        "relationships" to mapOf("logo" to mapOf("type" to "media", "attributes" to mapOf("logo_url" to image(c.str("logo")))))
    )

    private fun appealJson() = mapOf(
        "id" to appeal.int("id"), "type" to "appeals",
        "attributes" to mapOf("name" to appeal.str("name"), "description" to appeal.str("description"), "logo_url" to image(appeal.str("logo"))),
        "relationships" to mapOf("charity" to charityOf(appeal.int("charity_id"))?.let(::charityJson))
    )

    /** The nights are dated from today: the first remaining night is tonight. */
    private fun occasionJson(): Map<String, Any?> {
        val days = occasion.getAsJsonArray("nights").mapIndexed { i, night ->
            mapOf("id" to i + 1, "type" to "occasion_days",
                "attributes" to mapOf("hijri_date" to night.asString, "gregorian_date" to LocalDate.now().plusDays(i.toLong()).toString()))
        }
        val options = occasion.list("options").map {
            mapOf("id" to it.int("id"), "type" to "options", "attributes" to mapOf("name" to it.str("name")),
                "relationships" to mapOf("pivot" to mapOf("occasion_id" to occasion.int("id"), "option_id" to it.int("id"),
                    "label" to it.str("label"), "date" to it.str("date"))))
        }
        return mapOf("id" to occasion.int("id"), "type" to "occasions",
            "attributes" to mapOf("name" to occasion.str("name"), "label_name" to occasion.str("label_name")),
            "relationships" to mapOf("remainingDays" to list(days), "options" to list(options)))
    }

    private fun userJson(d: Donor) = mapOf(
        "id" to d.id, "type" to "donors",
        "attributes" to mapOf("first_name" to d.firstName, "last_name" to d.lastName, "full_name" to "${d.firstName} ${d.lastName}".trim(),
            "email" to d.email, "title" to d.title, "address" to d.address, "post_code" to d.postCode)
    )

    private fun donationJson(x: Donation) = mapOf(
        "id" to x.id, "type" to "donations",
        "attributes" to mapOf("donation_amount" to x.amount.toDouble(), "charity_name" to x.charityName, "donation_for" to x.name,
            "status" to x.status, "gateway" to x.gateway, "reference_key" to x.ref, "donation_type" to x.donateType,
            "occasion_id" to x.occasionId, "gift_aid" to x.giftAid, "created_at" to stamp(x.created)),
        "relationships" to mapOf(
            "sub_donations" to list(x.subs.mapIndexed { i, (id, name, amount) ->
                mapOf("id" to i + 1, "type" to "sub_donations", "attributes" to mapOf("campaign_id" to id, "donation_for" to name,
                    "donation_amount" to amount.toDouble(), "status" to x.status, "created_at" to stamp(x.created)))
            }),
            "installments" to list(x.installments.mapIndexed { i, installment ->
                mapOf("id" to i + 1, "type" to "installments",
                    "attributes" to mapOf("planned_at" to installment.date, "donation_amount" to installment.amount, "status" to installment.status))
            })
        )
    )

    private fun subscriptionJson(s: Subscription) = mapOf(
        "id" to s.id, "type" to "monthly_donations",
        "attributes" to mapOf("amount" to s.amount.toDouble(), "status" to s.status, "gateway" to s.gateway,
            "reference_key" to s.ref, "created_at" to stamp(s.created)),
        "relationships" to mapOf("charity" to charityJson(s.charity))
    )

    private fun ticketJson(t: Ticket) = mapOf(
        "id" to t.id, "type" to "tickets",
        "attributes" to mapOf("subject" to t.subject, "status" to t.status, "has_unread_message" to t.unread, "created_at" to stamp(t.created))
    )

    /** Notification times are written as dd-MM-yyyy HH:mm:ss in GMT+1, as the notification list reads them. */
    private fun noticeJson(n: Notice) = mapOf(
        "id" to n.id, "type" to "notifications",
        "attributes" to mapOf("type" to n.type, "data" to mapOf("title" to n.title, "body" to n.body),
            "read_at" to n.readAt?.let(NOTICE_TIME::format), "created_at" to NOTICE_TIME.format(n.created),
            "updated_at" to NOTICE_TIME.format(n.readAt ?: n.created))
    )

    // ---- helpers

    private fun image(path: String?) = path?.let { "$root/images/$it" }
    private fun list(items: List<Any?>) = mapOf("count" to items.size, "data" to items)
    private fun stamp(t: Instant) = TIME.format(t)
    private fun randomText(n: Int) = (1..n).map { ALPHABET[random.nextInt(ALPHABET.length)] }.joinToString("")
    private fun secretId(prefix: String) = prefix + randomText(24)
    private fun reference() = "REF-" + randomText(8).uppercase()
    private fun ok(vararg fields: Pair<String, Any?>) = Reply(200, mapOf(*fields))
    private fun okList(items: List<Any?>) = Reply(200, list(items))
    private fun err(code: Int, message: String) = Reply(code, mapOf("message" to message))
    private fun invalid(errors: Map<String, String>) =
        Reply(422, mapOf("message" to errors.values.first(), "errors" to errors.mapValues { listOf(it.value) }))
    private fun JsonObject.email() = str("email")?.trim()?.lowercase()?.takeIf { it.matches(EMAIL) }

    companion object {
        private val EMAIL = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")
        private val GATEWAYS = setOf("stripe", "google_pay", "paypal")
        private val UNPAID = setOf("pending", "failed")
        private const val NOT_PAID = "Your payment was not completed. Please try again or use another payment method."
        private const val ALPHABET = "abcdefghijklmnopqrstuvwxyz0123456789"
        private val TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC)
        private val NOTICE_TIME = DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm:ss").withZone(ZoneOffset.ofHours(1))
    }
}

/** Whether the PayPal sandbox page (PayPal can't be reached here) lets the donor pay. Unpaid by default; only tests set it. */
object PayPalStandIn {
    @JvmStatic
    var paid = false
}

private fun JsonElement?.value() = this?.takeUnless { it.isJsonNull }
fun JsonObject.str(key: String): String? = get(key).value()?.asString
fun JsonObject.int(key: String): Int? = get(key).value()?.asString?.toIntOrNull()
fun JsonObject.list(key: String): List<JsonObject> = (get(key).value() as? JsonArray)?.map { it.asJsonObject }.orEmpty()
