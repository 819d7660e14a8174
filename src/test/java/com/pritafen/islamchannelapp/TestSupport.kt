package com.pritafen.islamchannelapp

import android.os.Looper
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
