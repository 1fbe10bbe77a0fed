/*
 * Holds the banner ad unit IDs and reads and writes a pro-mode flag under is_pro_mode in the
 * private pilz_prefs SharedPreferences file.
 */
package com.quaderia.pilztracker.ui.components

import android.content.Context

object AdMobConfig {
    const val LIVE_BANNER_AD_UNIT_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/YYYYYYYYYY"
    const val TEST_BANNER_AD_UNIT_ID = "ca-app-pub-3940256099942544/6300978111"   // Google test banner unit

    /**
     * Returns false when the flag has never been written.
     */
    fun isProMode(context: Context): Boolean {
        return context.getSharedPreferences("pilz_prefs", Context.MODE_PRIVATE)
            .getBoolean("is_pro_mode", false)
    }

    /**
     * apply() updates memory at once and writes to disk in the background.
     */
    fun setProMode(context: Context, isPro: Boolean) {
        context.getSharedPreferences("pilz_prefs", Context.MODE_PRIVATE)
            .edit()
            .putBoolean("is_pro_mode", isPro)
            .apply()
    }
}
