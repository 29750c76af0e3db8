// Stand-in for the app's billing client (a Play billing service, which is not rebuilt here). It
// always answers unpaid: isPro stays false unless a test sets it, and setup calls back at once.
package com.nordanor.transcreator

import android.content.Context

object BillingManager {
    var isPro = false

    fun setupBillingClient(context: Context, onReady: () -> Unit) = onReady()
}
