/*
 * Checks where the splash screen hands over, using Robolectric and the stub API server. Each test
 * builds SplashScreenActivity and waits until three preference keys hold the cached server data.
 * It then advances the main looper by 4 seconds and reads the activity the splash started. That
 * activity is built to check its first navigation destination: firstFragment in AuthActivity with
 * no saved login, or campaginsFragment in MainActivity after signedInDonor has saved one.
 */
package com.pritafen.islamchannelapp

import android.content.Intent
import android.os.Looper
import android.preference.PreferenceManager
import androidx.navigation.Navigation
import org.robolectric.RuntimeEnvironment
import com.pritafen.islamchannelapp.activity.AuthActivity
import com.pritafen.islamchannelapp.activity.MainActivity
import com.pritafen.islamchannelapp.activity.SplashScreenActivity
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())

    @Before
    fun server() {
        // Reading the lazy property starts the server once per JVM and sets the base URL system
        // properties before any activity builds its API client.
        StubApi.server
    }

    /** The splash caches the server's data, then after 4 s opens the screen that the saved login asks for. */
    private fun launchFromSplash(): Intent {
        val splash = Robolectric.buildActivity(SplashScreenActivity::class.java).setup().get()
        waitFor { listOf("HomePageData", "DonationTypes", "occasion").all { prefs.contains(it) } }
        // idleFor moves the paused looper's clock forward, so the delayed hand-over runs at once
        // and without a real 4-second sleep.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        return shadowOf(splash).nextStartedActivity
    }

    @Test
    fun withoutLoginTheSplashOpensTheFirstAuthScreen() {
        val next = launchFromSplash()
        assertEquals(AuthActivity::class.java.name, next.component?.className)
        val auth = Robolectric.buildActivity(AuthActivity::class.java, next).setup().get()
        assertEquals(R.id.firstFragment, Navigation.findNavController(auth, R.id.container).currentDestination?.id)
    }

    @Test
    fun withASavedLoginTheSplashOpensTheCampaigns() {
        // This must run before the splash is built, so that the login is already saved when the
        // splash chooses its next screen.
        signedInDonor("start@example.com")
        val next = launchFromSplash()
        assertEquals(MainActivity::class.java.name, next.component?.className)
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        assertEquals(R.id.campaginsFragment, Navigation.findNavController(main, R.id.container).currentDestination?.id)
    }
}
