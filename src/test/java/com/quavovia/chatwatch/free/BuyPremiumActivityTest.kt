/*
 * Checks the premium screen two ways: reached from the launcher's button, and forced on a user
 * whose trial has ended. A running trial offers the trial button and a way back. An ended trial
 * hides the way back, and the trial button then shows a dialog instead of leaving. Prices from the
 * billing catalogue fill the price fields and the info text. A purchase reaches Backend and
 * Singleton only once billing approves it, after which the main screen opens.
 */
package com.quavovia.chatwatch.free

import android.content.Intent
import android.view.View
import android.widget.TextView
import backend.Backend
import com.android.billingclient.api.BillingClient
import com.quavovia.chatwatch.free.activity.BuyPremiumActivity
import com.quavovia.chatwatch.free.activity.MainActivity
import com.quavovia.chatwatch.free.utils.Singleton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class BuyPremiumActivityTest : AppTest() {

    private fun fromMainScreen(): BuyPremiumActivity {
        val main = mainScreen()
        main.findViewById<View>(R.id.activity_main_buy_premium).performClick()
        // next starts whatever the click launched, as the system would.
        return next(main)
    }

    @Test
    fun runningTrialOffersTrialAndBack() {
        val screen = fromMainScreen()
        assertTrue(screen.findViewById<View>(R.id.back_button).isShown)
        assertTrue(screen.findViewById<View>(R.id.activity_buy_premium_free_trial_button).isShown)
        screen.findViewById<View>(R.id.activity_buy_premium_free_trial_button).performClick()
        // Choosing the trial while it runs just closes the screen.
        assertTrue(screen.isFinishing)
    }

    @Test
    fun expiredTrialLoadedOnOpenKeepsTheUserHere() {
        Backend.user.addProperty("trialEndDate", yesterday())
        val screen = start<BuyPremiumActivity>(Intent(app, BuyPremiumActivity::class.java))
        // No launcher ran, so the screen loads the user itself; the back button is checked only
        // after that load has landed.
        waitFor { Singleton.getInstance().user != null }
        assertEquals(View.GONE, screen.findViewById<View>(R.id.back_button).visibility)

        screen.findViewById<View>(R.id.activity_buy_premium_free_trial_button).performClick()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertFalse(screen.isFinishing)
    }

    @Test
    fun catalogueFillsThePrices() {
        val screen = fromMainScreen()
        val info = screen.findViewById<TextView>(R.id.subscription_info)
        // The info text holds {{{ placeholders until the catalogue prices replace them, so their
        // absence means the prices are in.
        waitFor { !info.text.contains("{{{") }
        assertEquals("$4.99", screen.findViewById<TextView>(R.id.activity_buy_premium_weekly_price).text.toString())
        assertEquals("$12.99", screen.findViewById<TextView>(R.id.activity_buy_premium_monthly_price).text.toString())
        assertEquals("$29.99", screen.findViewById<TextView>(R.id.activity_campaign_text_view_old_price).text.toString())
        assertTrue(info.text.contains("$4.99 a week, $12.99 a month or $29.99 a quarter"))
    }

    @Test
    fun paywallReportsOnlyAPaidPurchaseThenOpensTheMainScreen() {
        Backend.user.addProperty("trialEndDate", yesterday())
        val main = mainScreen()
        assertTrue(main.isFinishing)
        val screen = next<BuyPremiumActivity>(main)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.activity_buy_premium_free_trial_button).visibility)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.back_button).visibility)
        val weekly = screen.findViewById<View>(R.id.buy_premium_activity_button_buy_weekly)
        waitFor { screen.findViewById<TextView>(R.id.activity_buy_premium_weekly_price).text.isNotEmpty() }

        weekly.performClick()
        // Without approval the purchase does not go through; settle gives any report time to
        // arrive before the status is checked to still be None.
        settle()
        assertEquals("None", Backend.user["subscribeStatus"].asString)
        assertFalse(screen.isFinishing)

        BillingClient.approveNextPurchase()
        weekly.performClick()
        waitFor { screen.isFinishing }
        assertEquals("Weekly", Backend.user["subscribeStatus"].asString)
        assertEquals("Weekly", Singleton.getInstance().user!!.subscribeStatus.status)
        // A paid purchase finishes the paywall and opens MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
    }
}
