// Stand-in for the Google Mobile Ads SDK, which no registry here serves: there is no ad server,
// so starting the SDK has nothing to connect to.
package com.google.android.gms.ads

import android.content.Context

object MobileAds {
    @JvmStatic
    fun initialize(context: Context) {
    }
}
