// Stand-in for Google Play Billing, which no public registry serves. There is no store here:
// every purchase answers unpaid (BILLING_UNAVAILABLE), unless a test itself calls
// StandInStore.answerPaidForTest(true).
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

object StandInStore {
    @Volatile
    internal var paid = false

    /** For tests only: the next purchases answer paid (true) or unpaid (false). */
    fun answerPaidForTest(paid: Boolean) {
        this.paid = paid
    }
}

class BillingResult(val responseCode: Int, val debugMessage: String = "")

class Purchase(val products: List<String>, val purchaseState: Int) {
    object PurchaseState {
        const val PURCHASED = 1
    }
}

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(result: BillingResult, purchases: List<Purchase>?)
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(result: BillingResult)
    fun onBillingServiceDisconnected()
}

class BillingFlowParams private constructor(val productId: String) {
    class Builder {
        private var productId = ""
        fun setProductId(productId: String) = apply { this.productId = productId }
        fun build() = BillingFlowParams(productId)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

class BillingClient private constructor(private val listener: PurchasesUpdatedListener) {
    object BillingResponseCode {
        const val OK = 0
        const val BILLING_UNAVAILABLE = 3
    }

    private val main = Handler(Looper.getMainLooper())

    fun startConnection(stateListener: BillingClientStateListener) {
        // Setup always answers OK here; the real client binds to Google Play and can report
        // failure.
        main.post { stateListener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK)) }
    }

    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        val result = if (StandInStore.paid) BillingResult(BillingResponseCode.OK)
        else BillingResult(BillingResponseCode.BILLING_UNAVAILABLE, "Kein Play Store verfügbar")
        val purchases = if (StandInStore.paid) listOf(Purchase(listOf(params.productId), Purchase.PurchaseState.PURCHASED)) else null
        main.post { listener.onPurchasesUpdated(result, purchases) }
        return result
    }

    fun endConnection() = Unit

    class Builder(private val context: Context) {
        private var listener: PurchasesUpdatedListener? = null
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        /**
         * A no-op in this stub.
         */
        fun enablePendingPurchases() = this
        fun build() = BillingClient(requireNotNull(listener))
    }

    companion object {
        fun newBuilder(context: Context) = Builder(context)
    }
}
