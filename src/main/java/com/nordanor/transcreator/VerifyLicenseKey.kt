/*
 * Checks an entered license key offline. When it passes, the key is trimmed and persisted under
 * "license_key", Pro is switched on and the activation dialog closes. Otherwise the verifier's
 * message replaces the status text.
 */
package com.nordanor.transcreator

import android.content.Context
import android.content.SharedPreferences
import android.widget.Toast
import androidx.compose.runtime.MutableState

suspend fun verifyLicenseKey(
    context: Context,
    prefs: SharedPreferences,
    statusMsg: MutableState<String>,
    inputKey: MutableState<String>,
    licenseKey: MutableState<String>,
    isPro: MutableState<Boolean>,
    showActivationDialog: MutableState<Boolean>
) {
    statusMsg.value = "Verifying..."
    val verifyResult = OfflineLicenseManager.verifyLicenseOffline(context, inputKey.value)

    if (verifyResult.first) {
        // The raw input is what gets verified, but the trimmed form is what gets stored.
        licenseKey.value = inputKey.value.trim()
        prefs.edit().putString("license_key", licenseKey.value).apply()
        isPro.value = true
        Toast.makeText(context, "Activated Successfully!", Toast.LENGTH_LONG).show()
        showActivationDialog.value = false
    } else {
        statusMsg.value = verifyResult.second
    }
}
