package com.pritafen.islamchannelapp

import android.os.Looper
import com.pritafen.islamchannelapp.model.authModels.AuthResponse
import com.pritafen.islamchannelapp.network.Api
import com.pritafen.islamchannelapp.network.endpoints.AuthEndpoints
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubapi.ApiServer

/** The stub API server, started once for the test JVM; the app reaches it through "api.base.url". */
object StubApi {
    val server: ApiServer by lazy {
        ApiServer().also {
            it.start()
            System.setProperty("api.base.url", it.baseUrl)
        }
    }
}

/** Runs the main looper until [done] holds: network callbacks arrive from OkHttp's threads. */
fun waitFor(seconds: Int = 10, done: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/**
 * Registers and activates a donor through the app's own endpoints and saves the login as the app does;
 * for the jobs that start signed in.
 */
fun signedInDonor(email: String, password: String = "password1"): AuthResponse {
    val context = RuntimeEnvironment.getApplication()
    val auth = Api(context).authEndpoints()
    auth.register(AuthEndpoints.RegisterRequest("Test", email, "Donor", password)).execute()
    val login = auth.activateAccount(AuthEndpoints.ActivateAccount(email, StubApi.server.lastCode(email)!!)).execute().body()!!
    login.saveToSharedPrefs(context)
    return login
}
