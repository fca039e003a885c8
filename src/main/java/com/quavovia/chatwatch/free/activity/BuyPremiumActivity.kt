/*
 * Runs a subscription purchase screen. On create it binds its views, sets the trial and back
 * buttons from the cached user's trial end date (fetching the user first if none is cached), and
 * connects to Google Play Billing. Once connected, loadSubs queries three subscription SKUs, keeps
 * their details and writes the prices into the screen. A buy tap launches the billing flow for the
 * matching SkuDetails; onPurchasesUpdated reports each purchase to the service, and its success
 * callback reloads the user and closes the screen. callFromCreate tells the create-time user load
 * apart from the reload after a purchase.
 */
package com.quavovia.chatwatch.free.activity

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.quavovia.chatwatch.free.R
import com.quavovia.chatwatch.free.service.ServiceCall
import com.quavovia.chatwatch.free.service.ServiceCallBack
import com.quavovia.chatwatch.free.service.ServiceInterface
import com.quavovia.chatwatch.free.service.ServiceType
import com.quavovia.chatwatch.free.service.enum_.SubsctiptionStatus
import com.quavovia.chatwatch.free.service.model.UserModel
import com.quavovia.chatwatch.free.service.response.ErrorResponse
import com.quavovia.chatwatch.free.utils.fromISO8601Date
import com.quavovia.chatwatch.free.utils.hideProgress
import com.quavovia.chatwatch.free.utils.showProgress
import com.quavovia.chatwatch.free.utils.Singleton
import java.util.Date

class BuyPremiumActivity: AppCompatActivity(), PurchasesUpdatedListener, ServiceInterface {
    private var buttonBack: ImageButton? = null
    private var buttonTrial: Button? = null
    private var textViewSubscriptionInfo: TextView? = null
    private var textViewMonthlyPrice: TextView? = null
    private var textViewWeeklyPrice: TextView? = null
    private var textViewQuarterlyPrice: TextView? = null
    private var buttonBuyWeekly: Button? = null
    private var buttonBuyMonthly: Button? = null
    private var buttonBuyQuarterly: Button? = null

    /**
     * Stays null until a SKU query returns OK; until then purchase finds nothing to match, so buy
     * taps are ignored.
     */
    private var skuDetailList: MutableList<SkuDetails>? = null
    private var billingClient: BillingClient? = null

    /**
     * Set to true only in onCreate, just before fetching the user. The getUser success handlers
     * read it to choose between refreshing the back button and finishing the activity.
     */
    private var callFromCreate = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_buy_premium)

        buttonBack = findViewById(R.id.back_button)
        textViewSubscriptionInfo = findViewById(R.id.subscription_info)
        textViewQuarterlyPrice = findViewById(R.id.activity_campaign_text_view_old_price)
        textViewWeeklyPrice = findViewById(R.id.activity_buy_premium_weekly_price)
        textViewMonthlyPrice = findViewById(R.id.activity_buy_premium_monthly_price)
        buttonBuyWeekly = findViewById(R.id.buy_premium_activity_button_buy_weekly)
        buttonBuyMonthly = findViewById(R.id.buy_premium_activity_button_buy_monthly)
        buttonBuyQuarterly = findViewById(R.id.buy_premium_activity_button_buy_quarterly)
        buttonTrial = findViewById(R.id.activity_buy_premium_free_trial_button)

        // The trial button is hidden only when a trial end date exists and is already past. For
        // example, an end date one day ago gives compareTo < 0, so the button is GONE. With no
        // cached user or no date, the button stays visible.
        if(Singleton.getInstance().user?.trialEndDate != null && fromISO8601Date(Singleton.getInstance().user!!.trialEndDate!!)!!.compareTo(Date()) < 0)
            buttonTrial?.visibility = Button.GONE
        else
            buttonTrial?.visibility = Button.VISIBLE

        // A missing or still-running trial simply closes the screen. An expired trial shows a
        // non-cancelable alert and keeps the user here.
        buttonTrial?.setOnClickListener {
            if(Singleton.getInstance().user!!.trialEndDate == null)
                finish()
            else {
                if(fromISO8601Date(Singleton.getInstance().user!!.trialEndDate!!)!!.compareTo(Date()) < 0) {
                    val builder = AlertDialog.Builder(this)
                    builder.setMessage(R.string.activity_buy_premium_trial_expired_error)
                    builder.setPositiveButton(R.string.ok) { _, _ -> }
                    builder.setCancelable(false)

                    val alert = builder.create()
                    alert.show()
                } else
                    finish()
            }
        }

        // These strings are the same SKU ids queried in loadSubs; purchase compares them with
        // SkuDetails.sku.
        buttonBuyWeekly?.setOnClickListener { purchase("weekly") }
        buttonBuyQuarterly?.setOnClickListener { purchase("quarterly") }
        buttonBuyMonthly?.setOnClickListener { purchase("monthly") }

        if(Singleton.getInstance().user != null) {
            val user = Singleton.getInstance().user!!
            val now = Date()
            // The back button is shown only while the trial end date lies after now. Its
            // visibility later decides whether a successful purchase also opens MainActivity.
            if(user.trialEndDate != null && fromISO8601Date(user.trialEndDate!!)!!.compareTo(now) > 0)
                buttonBack?.visibility = ImageButton.VISIBLE
            else
                buttonBack?.visibility = ImageButton.GONE

            buttonBack?.setOnClickListener { finish() }
        } else {
            // Set before the request, so the success callback treats this response as the
            // create-time load.
            callFromCreate = true
            ServiceCall.getUser(this, object: ServiceCallBack<UserModel> {
                override fun onSuccess(response: UserModel) {
                    Singleton.getInstance().user = response
                    hideProgress()

                    // For the load started just above, callFromCreate is still true, so the else
                    // branch runs. It resets the flag and applies the same back-button rule to the
                    // fetched user.
                    if(!callFromCreate) {
                        if(buttonBack!!.visibility == View.GONE) {
                            val intent = Intent(this@BuyPremiumActivity, MainActivity::class.java)
                            startActivity(intent)
                        }

                        finish()
                    } else {
                        callFromCreate = false

                        val user = Singleton.getInstance().user!!
                        val now = Date()
                        if(user.trialEndDate != null && fromISO8601Date(user.trialEndDate!!)!!.compareTo(now) > 0)
                            buttonBack?.visibility = ImageButton.VISIBLE
                        else
                            buttonBack?.visibility = ImageButton.GONE

                        buttonBack?.setOnClickListener { finish() }
                    }
                }

                // Errors are ignored. The back button keeps the visibility from the layout, and
                // callFromCreate stays true.
                override fun onInternalFailure(error: ErrorResponse) {
                }
            })
        }

        // The billing connection starts whether or not the user is cached, so it runs alongside
        // any pending user fetch.
        setupBillingClient()
    }

    /**
     * Launches a billing flow for every stored detail whose sku matches. The outcome arrives in
     * onPurchasesUpdated, because this activity is the client's listener.
     */
    private fun purchase(sku: String) {
        skuDetailList?.forEach {
            if(it.sku == sku) {
                val flowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(it)
                    .build()

                billingClient?.launchBillingFlow(this, flowParams)
            }
        }
    }

    private fun setupBillingClient() {
        // Registering this activity as the listener routes every billing flow result to
        // onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(this).enablePendingPurchases()
            .setListener(this).build()
        billingClient?.startConnection(object: BillingClientStateListener {
            // Only logged; nothing here reconnects, so loadSubs and purchase rely on the
            // connection made in onCreate.
            override fun onBillingServiceDisconnected() {
                println("BILLING | onBillingServiceDisconnected | DISCONNECTED")
            }

            override fun onBillingSetupFinished(billingResult: BillingResult) {
                // Prices load only after a successful setup. Any other response code leaves
                // skuDetailList null and the price views untouched.
                if(billingResult.responseCode == BillingClient.BillingResponseCode.OK)
                    loadSubs()
                else {
                    println("BILLING | startConnection | RESULT: $billingResult")
                }
            }
        })
    }

    private fun loadSubs() {
        // Guards against a query before the connection is ready. Reaching here from
        // onBillingSetupFinished normally passes.
        if(billingClient == null || !billingClient!!.isReady) {
            println("Billing Client not ready")
            return
        }

        val params = SkuDetailsParams.newBuilder()
            .setSkusList(listOf("monthly", "quarterly", "weekly"))
            .setType(BillingClient.SkuType.SUBS)
            .build()

        billingClient?.querySkuDetailsAsync(params) { billingResult, skuDetailsList ->
            if(billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                // Assigned before the null check, so a null result leaves the list null and
                // purchase finds nothing to match.
                skuDetailList = skuDetailsList
                if(skuDetailsList != null) {
                    // Fill the price placeholders of the subscription info text
                    for(s in skuDetailsList) {
                        // Each price replaces its placeholder in the current info text, which is
                        // read back each time, so the three replacements add up. For example,
                        // "{{{weeklyPrice}}} per week" with price "1.99" becomes "1.99 per week".
                        // A later query finds no placeholder and leaves the text as it is.
                        when(s.sku) {
                            "weekly" -> {
                                textViewSubscriptionInfo?.let {
                                    val updatedText = it.text.toString().replace("{{{weeklyPrice}}}", s.price)
                                    textViewSubscriptionInfo?.text = updatedText
                                }
                                textViewWeeklyPrice?.text = s.price
                                Log.e("sku", s.sku)
                            }
                            "monthly" -> {
                                textViewSubscriptionInfo?.let {
                                    val updatedText = it.text.toString().replace("{{{monthlyPrice}}}", s.price)
                                    textViewSubscriptionInfo?.text = updatedText
                                }
                                textViewMonthlyPrice?.text = s.price
                                Log.e("sku", s.sku)
                            }
                            "quarterly" -> {
                                textViewSubscriptionInfo?.let {
                                    val updatedText = it.text.toString().replace("{{{quarterlyPrice}}}", s.price)
                                    textViewSubscriptionInfo?.text = updatedText
                                }
                                textViewQuarterlyPrice?.text = s.price
                                Log.e("sku", s.sku)
                            }
                        }
                    }
                } else {
                    println("Can't querySkuDetailsAsync, responseCode: $billingResult")
                }
            } else {
                println("Can't querySkuDetailsAsync, responseCode: $billingResult")
            }

        }
    }

    /**
     * Does nothing when purchases is null. Each purchase gets its own progress indicator and its
     * own status report. This activity is passed as the ServiceInterface, so the reply comes back
     * in success.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        purchases?.forEach { purchase ->
            var status = SubsctiptionStatus.None
            // Only the purchase's last SKU sets the status; an id other than the three known ones
            // leaves it as None.
            purchase.skus.last().let {
                when (it) {
                    "weekly" -> {
                        status = SubsctiptionStatus.Weekly
                    }
                    "monthly" -> {
                        status = SubsctiptionStatus.Monthly
                    }
                    "quarterly" -> {
                        status = SubsctiptionStatus.Quarterly
                    }
                }
            }

            showProgress()
            ServiceCall.setSubscriptionStatus(this, status, purchase.orderId, purchase.purchaseToken, purchase.originalJson, this)
        }
    }

    /**
     * Only SetSubscriptionStatus is handled. The user is reloaded so the cached model reflects the
     * new subscription, and its success hides the progress shown in onPurchasesUpdated.
     */
    override fun <T> success(response: T, type: ServiceType) {
        when(type) {
            ServiceType.SetSubscriptionStatus -> {
                ServiceCall.getUser(this, object: ServiceCallBack<UserModel> {
                    override fun onSuccess(response: UserModel) {
                        Singleton.getInstance().user = response
                        hideProgress()

                        // After a purchase, callFromCreate is false once the create-time load has
                        // finished, so the screen closes. MainActivity opens first only when the
                        // back button is hidden, meaning there was no running trial. A user on an
                        // active trial just returns to the previous screen.
                        if(!callFromCreate) {
                            if(buttonBack!!.visibility == View.GONE) {
                                val intent = Intent(this@BuyPremiumActivity, MainActivity::class.java)
                                startActivity(intent)
                            }

                            finish()
                        } else {
                            callFromCreate = false

                            val user = Singleton.getInstance().user!!
                            val now = Date()
                            if(user.trialEndDate != null && fromISO8601Date(user.trialEndDate!!)!!.compareTo(now) > 0)
                                buttonBack?.visibility = ImageButton.VISIBLE
                            else
                                buttonBack?.visibility = ImageButton.GONE

                            buttonBack?.setOnClickListener { finish() }
                        }
                    }

                    override fun onInternalFailure(error: ErrorResponse) {
                    }
                })
            }
            else -> {}
        }
    }

    /**
     * Empty, so a failed status report leaves the activity open with no further action here.
     */
    override fun failure() {

    }

    override fun internalError(response: ErrorResponse) {
    }
}
