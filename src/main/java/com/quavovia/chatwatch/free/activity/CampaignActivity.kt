/*
 * Shows a promotional subscription offer and sells it through Google Play Billing. onCreate loads
 * the promo's image, title and text from the backend, using the "name" query parameter of the
 * launching intent's URI, while a billing connection queries the "weekly" and "promo_weekly"
 * subscriptions to fill the old price, new price and discount labels. The buy button starts the
 * billing flow for "promo_weekly" only once those details have loaded. Each purchase is then
 * reported to the backend, the user is fetched again and stored in Singleton, and MainActivity
 * replaces this screen.
 */
package com.quavovia.chatwatch.free.activity

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.bumptech.glide.Glide
import com.quavovia.chatwatch.free.R
import com.quavovia.chatwatch.free.service.ServiceCall
import com.quavovia.chatwatch.free.service.ServiceCallBack
import com.quavovia.chatwatch.free.service.ServiceInterface
import com.quavovia.chatwatch.free.service.ServiceType
import com.quavovia.chatwatch.free.service.enum_.SubsctiptionStatus
import com.quavovia.chatwatch.free.service.model.UserModel
import com.quavovia.chatwatch.free.service.response.ErrorResponse
import com.quavovia.chatwatch.free.service.response.PromoResponse
import com.quavovia.chatwatch.free.utils.Singleton
import com.quavovia.chatwatch.free.utils.hideProgress
import com.quavovia.chatwatch.free.utils.showProgress
import kotlin.math.roundToInt

class CampaignActivity : AppCompatActivity(), PurchasesUpdatedListener, ServiceInterface {

    /**
     * Set by the last successful sku query and null until then, so purchase() does nothing before
     * billing setup and loadSubs have finished.
     */
    private var skuDetailList: List<SkuDetails>? = null
    private var billingClient: BillingClient? = null
    private lateinit var textViewNewPrice: TextView
    private lateinit var textViewOldPrice: TextView
    private lateinit var textViewPercentage: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_campaign)

        val containerView = findViewById<ConstraintLayout>(R.id.activity_campaign_container)
        val explainTextView = findViewById<TextView>(R.id.activity_campaign_text_view_explain)
        val titleTextView = findViewById<TextView>(R.id.activity_campaign_text_view_title)
        val imageViewSale = findViewById<ImageView>(R.id.activity_campaign_image_view)

        textViewNewPrice = findViewById(R.id.activity_campaign_text_view_new_price)
        textViewOldPrice = findViewById(R.id.activity_campaign_text_view_old_price)
        textViewPercentage = findViewById(R.id.activity_campaign_discount_percentage)

        setupBillingClient()

        // The content container stays hidden behind the progress indicator until the promo
        // response arrives.
        showProgress()
        containerView.visibility = View.GONE
        // The intent must carry a data URI with a "name" query parameter, or the !! operators
        // throw during onCreate.
        val uri = intent.data
        ServiceCall.getPromo(
            context = this,
            name = uri!!.getQueryParameter("name")!!,
            callback = object : ServiceCallBack<PromoResponse> {
                override fun onSuccess(response: PromoResponse) {
                    hideProgress()
                    containerView.visibility = View.VISIBLE
                    // Glide decodes the promo image URL as a bitmap and loads it into the view
                    // asynchronously.
                    Glide.with(imageViewSale.context).asBitmap().load(response.image).into(imageViewSale)
                    explainTextView.text = response.text
                    titleTextView.text = response.title
                }

                override fun onInternalFailure(error: ErrorResponse) {

                }
            }
        )

        val purchaseButton = findViewById<Button>(R.id.activity_campaign_button_buy)
        purchaseButton.setOnClickListener {
            purchase("promo_weekly")
        }
    }

    /**
     * Scans the loaded sku details for the requested id and launches the billing flow for each
     * match; the result comes back through onPurchasesUpdated.
     */
    private fun purchase(skuID: String){
        skuDetailList?.apply {
            for(skuDetail in this) {
                if (skuDetail.sku == skuID) {
                    val purchaseParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(skuDetail)
                        .build()
                    billingClient?.launchBillingFlow(this@CampaignActivity, purchaseParams)
                }
            }
        }
    }

    /**
     * The activity registers itself as the purchases listener, and enablePendingPurchases is
     * required by the billing library before build().
     */
    private fun setupBillingClient(){
        billingClient = BillingClient.newBuilder(this)
            .enablePendingPurchases()
            .setListener(this)
            .build()
        // The connection is asynchronous, so skus are queried only after setup reports OK; a
        // disconnect is only logged.
        billingClient?.startConnection(object : BillingClientStateListener
        {
            override fun onBillingSetupFinished(billingResult: BillingResult)
            {
                if(billingResult.responseCode ==  BillingClient.BillingResponseCode.OK)
                {
                    loadSubs()
                } else {
                    println("BILLING | startConnection | RESULT: $billingResult")
                }
            }
            override fun onBillingServiceDisconnected()
            {
                println("BILLING | onBillingServiceDisconnected | DISCONNECTED")
            }
        })
    }

    private fun loadSubs(){
        // Guards against querying before the connection is ready, since querySkuDetailsAsync needs
        // a connected client.
        if(billingClient == null || !billingClient!!.isReady){
            println("Billing Client not ready")
            return
        }
        val params = SkuDetailsParams.newBuilder()
            .setSkusList(listOf("weekly", "promo_weekly"))
            .setType(BillingClient.SkuType.SUBS)
            .build()
        // The returned list is stored even when null, which resets skuDetailList so later
        // purchases find nothing.
        billingClient!!.querySkuDetailsAsync(params) { billingResult, skuDetailList ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                this.skuDetailList = skuDetailList
                skuDetailList?.apply {
                    // Worked example: regular 4.99 and promo 2.99 give 2.99 / 4.99 = 0.599, which
                    // is 59.9 and rounds to 60, so the label reads "40% Off".
                    var discountPrice = 0.0
                    var regularPrice = 0.0
                    for(skuDetails in skuDetailList) {
                        when(skuDetails.sku){
                            "weekly" -> {
                                textViewOldPrice.text = skuDetails.price
                                // Play reports prices in micros, so 4990000 divided by 1,000,000
                                // gives 4.99.
                                regularPrice = skuDetails.priceAmountMicros / 1000000.0
                                Log.e("sku", skuDetails.sku)
                            } "promo_weekly" -> {
                                textViewNewPrice.text = skuDetails.price
                                discountPrice = skuDetails.priceAmountMicros / 1000000.0
                                Log.e("sku", skuDetails.sku)
                            }
                        }
                    }
                    // Saving of the promo price relative to the regular weekly price
                    textViewPercentage.text = "${ 100 - ((discountPrice / regularPrice) * 100).roundToInt() }% Off"
                } ?: println("Can't querySkuDetailsAsync, responseCode: $billingResult")
            } else println("Can't querySkuDetailsAsync, responseCode: $billingResult")
        }
    }

    /**
     * Each purchase shows progress and sends its order id, token and raw JSON to the backend as
     * PromoWeekly status; the reply arrives in success() or the failure callbacks of
     * ServiceInterface.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        purchases?.let {
            for (purchase in it){
                showProgress()
                ServiceCall.setSubscriptionStatus(this
                    , SubsctiptionStatus.PromoWeekly, purchase.orderId
                    , purchase.purchaseToken, purchase.originalJson, callback = this)
            }
        }
    }

    /**
     * Dispatches backend replies by ServiceType; only a completed SetSubscriptionStatus triggers
     * further work, namely a fresh user fetch.
     */
    override fun <T : Any?> success(response: T, type: ServiceType) {
        when(type){
            ServiceType.SetSubscriptionStatus -> ServiceCall.getUser(this,
                object : ServiceCallBack<UserModel> {
                    override fun onSuccess(response: UserModel) {
                        // The refreshed user is stored in the shared Singleton before MainActivity
                        // starts, and finish() takes this screen off the back stack.
                        Singleton.getInstance().user = response
                        hideProgress()
                        val intent = Intent(
                            this@CampaignActivity
                            , MainActivity::class.java)
                        startActivity(intent)
                        finish()
                    }

                    override fun onInternalFailure(error: ErrorResponse) {

                    }
                })

            else -> {}
        }
    }

    /**
     * Failure callbacks for ServiceInterface calls such as setSubscriptionStatus end here and take
     * no action.
     */
    override fun failure() {

    }

    override fun internalError(response: ErrorResponse) {

    }

}
