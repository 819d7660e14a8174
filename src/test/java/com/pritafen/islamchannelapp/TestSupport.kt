package com.pritafen.islamchannelapp

import android.os.Looper
import com.pritafen.islamchannelapp.model.authModels.AuthResponse
import com.pritafen.islamchannelapp.network.Api
import com.pritafen.islamchannelapp.network.endpoints.AuthEndpoints
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import com.sun.net.httpserver.HttpServer
import stubapi.ApiServer
import java.net.InetSocketAddress

/** The stub API server, started once for the test JVM; the app reaches it through "api.base.url" and "store.url". */
object StubApi {
    val server: ApiServer by lazy {
        retrofitOnTheMainLooper()
        ApiServer().also {
            it.start()
            System.setProperty("api.base.url", it.baseUrl)
            System.setProperty("store.url", it.baseUrl.removeSuffix("api/") + "store/details?id=")
        }
    }
}

/**
 * Retrofit answers on the main looper, as in the app, only when it finds itself on Dalvik; it looks once, when its
 * Platform class loads, so that class is loaded here under the Dalvik name. Otherwise callbacks run on OkHttp's threads.
 */
private fun retrofitOnTheMainLooper() {
    val vm = System.getProperty("java.vm.name")
    System.setProperty("java.vm.name", "Dalvik")
    try {
        Class.forName("retrofit2.Platform")
    } finally {
        System.setProperty("java.vm.name", vm)
    }
}

/** Runs the main looper until [done] holds: network answers arrive on it once OkHttp has them. */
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
 * for the tests that start signed in.
 */
fun signedInDonor(email: String, password: String = "password1"): AuthResponse {
    val context = RuntimeEnvironment.getApplication()
    val auth = Api(context).authEndpoints()
    auth.register(AuthEndpoints.RegisterRequest("Test", email, "Donor", password)).execute()
    val login = auth.activateAccount(AuthEndpoints.ActivateAccount(email, StubApi.server.lastCode(email)!!)).execute().body()!!
    login.saveToSharedPrefs(context)
    return login
}

/** Runs [block] with the app's API answering every request with [status] and [body] (none when empty): answers the stub server never gives. */
fun withAnswers(status: Int, body: String, block: () -> Unit) {
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    server.createContext("/") { it.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.length.toLong()); it.responseBody.use { out -> out.write(body.toByteArray()) } }
    server.start()
    System.setProperty("api.base.url", "http://127.0.0.1:${server.address.port}/api/")
    try {
        block()
    } finally {
        System.setProperty("api.base.url", StubApi.server.baseUrl)
        server.stop(0)
    }
}
