/*
 * Shows a banner strip with a Pro button, unless Pro mode is on. Tapping the button runs buyPro.
 * buyPro finds the hosting Activity, connects a new BillingClient and launches the purchase flow
 * for PRO_PRODUCT_ID once setup succeeds. The upgrade callback is reached only from the purchases
 * listener. The ad view itself is created by AndroidView's factory, which also initializes the ads
 * SDK and starts the ad load.
 */
package com.quaderia.pilztracker.ui.components

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.quaderia.pilztracker.ui.theme.ForestSurface
import com.quaderia.pilztracker.ui.theme.GoldenAmber

/** Play Billing product that removes the ads. */
const val PRO_PRODUCT_ID = "pilztracker_pro"

/**
 * The AdMob banner with an upgrade action, hidden in Pro mode. Pro is granted only when Play
 * Billing answers with a completed purchase.
 */
@Composable
fun AdBannerView(isProMode: Boolean, onUpgradeToPro: () -> Unit) {
    // Returning before the Row means Pro mode composes nothing here, so the ad view is removed as
    // soon as Pro turns on.
    if (isProMode) return
    val context = LocalContext.current
    // The purchase ends long after the click. rememberUpdatedState makes the delayed callback call
    // the latest onUpgradeToPro, not the one captured at first composition.
    val upgrade by rememberUpdatedState(onUpgradeToPro)

    Row(
        modifier = Modifier.fillMaxWidth().background(ForestSurface),
        verticalAlignment = Alignment.CenterVertically
    ) {
        TextButton(onClick = { buyPro(context) { upgrade() } }) {
            Text("👑 Pro", color = GoldenAmber, fontSize = 13.sp)
        }
        AndroidView(
            modifier = Modifier.weight(1f).height(50.dp),
            factory = { ctx ->
                MobileAds.initialize(ctx)
                AdView(ctx).apply {
                    setAdSize(AdSize.BANNER)
                    adUnitId = AdMobConfig.TEST_BANNER_AD_UNIT_ID
                    loadAd(AdRequest.Builder().build())
                }
            }
        )
    }
}

private fun buyPro(context: Context, onPaid: () -> Unit) {
    var activity = context
    // The Compose context may be a ContextWrapper around the Activity, so the loop unwraps
    // baseContext until it reaches an Activity or a context that is no wrapper. launchBillingFlow
    // needs an Activity.
    while (activity !is Activity && activity is ContextWrapper) activity = activity.baseContext
    // Without an Activity the tap does nothing and shows no message.
    if (activity !is Activity) return
    // lateinit lets the purchases listener refer to the client it is registered on, so it can end
    // that client's connection.
    lateinit var client: BillingClient
    client = BillingClient.newBuilder(context)
        .setListener { result, purchases ->
            val paid = result.responseCode == BillingClient.BillingResponseCode.OK &&
                purchases.orEmpty().any { it.purchaseState == Purchase.PurchaseState.PURCHASED && PRO_PRODUCT_ID in it.products }
            if (paid) onPaid()
            else Toast.makeText(context, "Kauf nicht abgeschlossen. ${result.debugMessage}", Toast.LENGTH_LONG).show()
            // Each tap builds its own client, and it is closed after the first purchase update,
            // whatever the outcome.
            client.endConnection()
        }
        .enablePendingPurchases()
        .build()
    client.startConnection(object : BillingClientStateListener {
        override fun onBillingSetupFinished(result: BillingResult) {
            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                // The flow launches only after setup reports OK; any other setup result shows a
                // toast instead.
                client.launchBillingFlow(activity, BillingFlowParams.newBuilder().setProductId(PRO_PRODUCT_ID).build())
            } else {
                Toast.makeText(context, "Play Store nicht erreichbar.", Toast.LENGTH_LONG).show()
            }
        }

        // A disconnect is ignored and nothing retries; the next tap starts a new client.
        override fun onBillingServiceDisconnected() = Unit
    })
}
