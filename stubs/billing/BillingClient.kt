// Stand-in for the store's billing library: only the members that the app calls. Its products come
// from billing-catalogue.csv beside it (id, price in micros, currency). It answers unpaid: a launched
// flow ends in USER_CANCELED with no purchase, unless a test has called approveNextPurchase(), which
// pays for the next flow alone. Every answer arrives on the main thread.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import org.json.JSONObject
import java.text.NumberFormat
import java.util.Currency
import java.util.Locale
import java.util.UUID

class BillingClient private constructor(private val listener: PurchasesUpdatedListener) {
    private val handler = Handler(Looper.getMainLooper())

    var isReady = false
        private set

    fun startConnection(listener: BillingClientStateListener) {
        isReady = true
        handler.post { listener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK)) }
    }

    fun querySkuDetailsAsync(params: SkuDetailsParams, listener: SkuDetailsResponseListener) {
        val details = params.skus.mapNotNull { catalogue[it] }.toMutableList()
        handler.post { listener.onSkuDetailsResponse(BillingResult(BillingResponseCode.OK), details) }
    }

    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        val paid = approveNext
        approveNext = false
        handler.post {
            if (paid)
                listener.onPurchasesUpdated(BillingResult(BillingResponseCode.OK), mutableListOf(Purchase(params.skuDetails.sku)))
            else
                listener.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED), null)
        }
        return BillingResult(BillingResponseCode.OK)
    }

    class Builder {
        private lateinit var listener: PurchasesUpdatedListener

        fun enablePendingPurchases() = this

        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }

        fun build() = BillingClient(listener)
    }

    object BillingResponseCode {
        const val OK = 0
        const val USER_CANCELED = 1
    }

    object SkuType {
        const val SUBS = "subs"
    }

    companion object {
        private var approveNext = false

        private val catalogue: Map<String, SkuDetails> by lazy {
            BillingClient::class.java.getResourceAsStream("/billing-catalogue.csv")!!.bufferedReader().readLines()
                .filter { it.isNotBlank() }
                .map { it.split(",") }
                .associate { (sku, micros, currency) -> sku to SkuDetails(sku, micros.trim().toLong(), currency.trim()) }
        }

        fun newBuilder(context: Context) = Builder()

        /** For tests only: the next launched flow is paid. */
        fun approveNextPurchase() {
            approveNext = true
        }
    }
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?)
}

fun interface SkuDetailsResponseListener {
    fun onSkuDetailsResponse(billingResult: BillingResult, skuDetailsList: MutableList<SkuDetails>?)
}

class BillingResult(val responseCode: Int) {
    override fun toString() = "BillingResult(responseCode=$responseCode)"
}

class SkuDetails(val sku: String, val priceAmountMicros: Long, currencyCode: String) {
    val price: String = NumberFormat.getCurrencyInstance(Locale.US)
        .apply { currency = Currency.getInstance(currencyCode) }
        .format(priceAmountMicros / 1_000_000.0)
}

/** Every product of the catalogue is a subscription, so the type changes nothing. */
class SkuDetailsParams {
    var skus = listOf<String>()
        private set

    fun setSkusList(skus: List<String>) = apply { this.skus = skus }

    fun setType(type: String) = this

    fun build() = this

    companion object {
        fun newBuilder() = SkuDetailsParams()
    }
}

class BillingFlowParams {
    lateinit var skuDetails: SkuDetails
        private set

    fun setSkuDetails(skuDetails: SkuDetails) = apply { this.skuDetails = skuDetails }

    fun build() = this

    companion object {
        fun newBuilder() = BillingFlowParams()
    }
}

class Purchase(sku: String) {
    val orderId: String = "order-" + UUID.randomUUID()
    val purchaseToken: String = UUID.randomUUID().toString()
    val skus = arrayListOf(sku)
    val originalJson: String = JSONObject().put("orderId", orderId).put("productId", sku)
        .put("purchaseToken", purchaseToken).toString()
}
