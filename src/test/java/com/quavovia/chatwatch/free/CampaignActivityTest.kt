package com.quavovia.chatwatch.free

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import backend.Backend
import com.android.billingclient.api.BillingClient
import com.quavovia.chatwatch.free.activity.CampaignActivity
import com.quavovia.chatwatch.free.activity.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class CampaignActivityTest : AppTest() {

    private fun openLink(name: String): CampaignActivity =
        start(Intent(Intent.ACTION_VIEW, Uri.parse("campaign://open?name=$name")))

    private fun CampaignActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun linkShowsThePromo() {
        val screen = openLink("winter")
        waitFor { screen.findViewById<View>(R.id.activity_campaign_container).isShown }
        assertEquals("Winter offer", screen.text(R.id.activity_campaign_text_view_title))
        assertEquals("The weekly plan for less.", screen.text(R.id.activity_campaign_text_view_explain))
        waitFor { screen.findViewById<ImageView>(R.id.activity_campaign_image_view).drawable != null }
    }

    @Test
    fun unknownPromoLeavesTheContentHidden() {
        val screen = openLink("spring")
        // An unknown promo shows nothing to wait for, so settle gives the 404 time to arrive.
        settle()
        assertEquals(View.GONE, screen.findViewById<View>(R.id.activity_campaign_container).visibility)
    }

    @Test
    fun promoPricesAndDiscount() {
        val screen = openLink("winter")
        waitFor { screen.text(R.id.activity_campaign_discount_percentage).isNotEmpty() }
        assertEquals("$4.99", screen.text(R.id.activity_campaign_text_view_old_price))
        assertEquals("$2.99", screen.text(R.id.activity_campaign_text_view_new_price))
        // $2.00 off $4.99 is about 40%.
        assertEquals("40% Off", screen.text(R.id.activity_campaign_discount_percentage))
    }

    @Test
    fun paidPromoIsReportedAndOpensTheMainScreen() {
        val screen = openLink("winter")
        waitFor { screen.text(R.id.activity_campaign_discount_percentage).isNotEmpty() }
        BillingClient.approveNextPurchase()
        screen.findViewById<View>(R.id.activity_campaign_button_buy).performClick()
        waitFor { screen.isFinishing }
        assertEquals("PromoWeekly", Backend.user["subscribeStatus"].asString)
        assertEquals(MainActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
    }
}
