// Stand-in for the Google Mobile Ads SDK (AdMob), which no public registry serves: it loads no
// ads and only shows a visible placeholder banner, so the app's ad slot can be seen and tested.
package com.google.android.gms.ads

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView

object MobileAds {
    /**
     * A no-op here; the real call initializes the SDK.
     */
    fun initialize(context: Context) = Unit
}

class AdSize(val width: Int, val height: Int) {
    companion object {
        @JvmField
        val BANNER = AdSize(320, 50)
    }
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

/** Shows a placeholder banner naming the ad unit once an ad is requested. */
class AdView(context: Context) : FrameLayout(context) {
    var adUnitId: String = ""
    var adSize: AdSize? = null
        private set

    fun setAdSize(size: AdSize) {
        adSize = size
    }

    fun loadAd(request: AdRequest) {
        removeAllViews()
        addView(TextView(context).apply {
            text = "Anzeige · $adUnitId"
            setTextColor(Color.BLACK)
            setBackgroundColor(Color.rgb(0xFF, 0xE0, 0x82))
            gravity = Gravity.CENTER
            minHeight = ((adSize?.height ?: 50) * resources.displayMetrics.density).toInt()
        }, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }
}
