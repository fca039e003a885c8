/*
 * Checks where the launcher leads for each combination of trial end date and subscription status
 * in Backend's user. An ended trial without a subscription leaves only the paywall, while a
 * running trial or a paid subscription keeps the main screen.
 */
package com.quavovia.chatwatch.free

import android.view.View
import backend.Backend
import com.quavovia.chatwatch.free.activity.BuyPremiumActivity
import com.quavovia.chatwatch.free.activity.MainActivity
import com.quavovia.chatwatch.free.fragment.AddNumberFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class MainActivityTest : AppTest() {

    @Test
    fun expiredTrialWithoutSubscriptionOpensOnlyThePaywall() {
        Backend.user.addProperty("trialEndDate", yesterday())
        val main = mainScreen()
        assertTrue(main.isFinishing)
        assertEquals(BuyPremiumActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        // The main content is never revealed before the redirect.
        assertFalse(main.findViewById<View>(R.id.activity_main_content).isShown)
    }

    @Test
    fun runningTrialShowsTheMainScreen() {
        val main = mainScreen()
        assertTrue(main.supportFragmentManager.fragments.any { it is AddNumberFragment })
        assertFalse(main.isFinishing)
    }

    @Test
    fun subscriberWithAnExpiredTrialShowsTheMainScreen() {
        Backend.user.addProperty("trialEndDate", yesterday())
        Backend.user.addProperty("subscribeStatus", "Monthly")
        val main = mainScreen()
        assertFalse(main.isFinishing)
    }
}
