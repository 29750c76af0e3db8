/*
 * Checks a device-bound, time-limited license key without a licensing server. verifyLicenseOffline
 * decodes the key into an expiry date and a signature, then verifies the signature with
 * SHA256withRSA over the device identifier from getHwid joined to that date. The public key comes
 * from the embedded Base64 DER constant, parsed by decodePKCS1PublicKey. The current day comes
 * from a network time service, or from the device clock if that fails. It is checked against a
 * last-seen day kept in private SharedPreferences to reject clock rollback, and then against the
 * expiry date.
 */
package com.nordanor.transcreator

import android.content.Context
import android.provider.Settings
import android.util.Base64
import java.math.BigInteger
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.PublicKey
import java.security.Signature
import java.security.spec.RSAPublicKeySpec
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

object OfflineLicenseManager {

    private const val PREFS_NAME = "sys_cache_pref"
    private const val LAST_SEEN_KEY = "last_seen_date"

    /**
     * Base64 of a DER PKCS#1 RSAPublicKey; it is decoded and parsed again on every verification.
     */
    private val RAW_PKCS1_PEM = 
        "MEgCQQCd2RKOD2DqtPLueq4nD4w3v6S6woSL7f+214InshKE0DD8YmBIjEBlHt672J0LLNz1MdqwCksIYx85rZIYI1GzAgMBAAE="

    /**
     * MD5 of ANDROID_ID, cut to its first 16 hex digits and grouped as XXXX-XXXX-XXXX-XXXX in
     * uppercase. The signed message must contain exactly this string, so a given ANDROID_ID always
     * yields the same identifier.
     */
    fun getHwid(context: Context): String {
        return try {
            val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
                ?: "UNKNOWN_ID"
            val bytes = MessageDigest.getInstance("MD5").digest(androidId.toByteArray())
            // MD5 gives 16 bytes, so 32 hex characters, and the substrings up to index 16 stay in
            // range.
            val hex = bytes.joinToString("") { "%02x".format(it) }
            "${hex.substring(0, 4)}-${hex.substring(4, 8)}-${hex.substring(8, 12)}-${hex.substring(12, 16)}".uppercase(Locale.getDefault())
        } catch (e: Exception) {
            "0000-0000-0000-0000"
        }
    }

    /**
     * Returns null when the entry is missing or cannot be decoded or parsed, and the caller then
     * skips the rollback check.
     */
    private fun getLastSeenDate(context: Context): Date? {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val encoded = prefs.getString(LAST_SEEN_KEY, null) ?: return null
        return try {
            val decodedBytes = Base64.decode(encoded, Base64.DEFAULT)
            val dateStr = String(decodedBytes)
            SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(dateStr)
        } catch (e: Exception) {
            null
        }
    }

    private fun saveLastSeenDate(context: Context, date: Date) {
        try {
            val dateStr = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date)
            // The day is stored as Base64 of its yyyy-MM-dd text; getLastSeenDate decodes it with
            // DEFAULT flags, which also accept NO_WRAP output.
            val encoded = Base64.encodeToString(dateStr.toByteArray(), Base64.NO_WRAP)
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putString(LAST_SEEN_KEY, encoded).apply()
        } catch (e: Exception) {}
    }

    // Parses a DER-encoded PKCS#1 RSAPublicKey: a SEQUENCE holding the modulus and exponent INTEGERs.
    private fun decodePKCS1PublicKey(encoded: ByteArray): PublicKey {
        var idx = 0
        if (encoded[idx++].toInt() != 0x30) throw IllegalArgumentException("Invalid DER sequence")
        // In the long form the low seven bits count the length bytes, which are skipped because
        // the sequence length itself is never used.
        val seqLen = encoded[idx++].toInt()
        if ((seqLen and 0x80) != 0) {
            val n = seqLen and 0x7F
            idx += n
        }
        if (encoded[idx++].toInt() != 0x02) throw IllegalArgumentException("Invalid Modulus")
        // Same length rule as the sequence; for example 0x81 0x41 means one length byte follows,
        // giving a 65-byte modulus.
        var modLen = encoded[idx++].toInt()
        if ((modLen and 0x80) != 0) {
            val n = modLen and 0x7F
            var l = 0
            for (i in 0 until n) {
                l = (l shl 8) or (encoded[idx++].toInt() and 0xFF)
            }
            modLen = l
        }
        val modulusBytes = ByteArray(modLen)
        System.arraycopy(encoded, idx, modulusBytes, 0, modLen)
        idx += modLen

        if (encoded[idx++].toInt() != 0x02) throw IllegalArgumentException("Invalid Exponent")
        var expLen = encoded[idx++].toInt()
        if ((expLen and 0x80) != 0) {
            val n = expLen and 0x7F
            var l = 0
            for (i in 0 until n) {
                l = (l shl 8) or (encoded[idx++].toInt() and 0xFF)
            }
            expLen = l
        }
        val expBytes = ByteArray(expLen)
        System.arraycopy(encoded, idx, expBytes, 0, expLen)

        // Signum 1 keeps both values non-negative, so a leading 0x00 byte in a DER INTEGER does
        // not change them.
        val modulus = BigInteger(1, modulusBytes)
        val exponent = BigInteger(1, expBytes)
        val spec = RSAPublicKeySpec(modulus, exponent)
        val factory = KeyFactory.getInstance("RSA")
        return factory.generatePublic(spec)
    }

    suspend fun verifyLicenseOffline(context: Context, licenseKeyB64: String): Pair<Boolean, String> = withContext(Dispatchers.IO) {
        try {
            val deviceHwid = getHwid(context)
            // Removes line breaks and spaces so a key pasted across several lines still decodes.
            val cleanedB64 = licenseKeyB64.replace("\n", "").replace("\r", "").replace(" ", "").trim()
            val decodedBytes = Base64.decode(cleanedB64, Base64.DEFAULT)
            val decodedStr = String(decodedBytes)
            // Kotlin splits on the literal '|', and the key must contain exactly one.
            val parts = decodedStr.split("|")
            if (parts.size != 2) return@withContext Pair(false, "Invalid License Key format!")

            val validUntil = parts[0]
            val signatureB64 = parts[1]

            val signatureBytes = Base64.decode(signatureB64, Base64.DEFAULT)
            val keyBytes = Base64.decode(RAW_PKCS1_PEM.trim(), Base64.DEFAULT)
            val publicKey = decodePKCS1PublicKey(keyBytes)

            // Binding the identifier and the expiry date into the signed text makes a key signed
            // for another device, or with an altered date, fail verify.
            val message = "$deviceHwid|$validUntil"
            val signature = Signature.getInstance("SHA256withRSA")
            signature.initVerify(publicKey)
            signature.update(message.toByteArray())

            if (!signature.verify(signatureBytes)) {
                return@withContext Pair(false, "Invalid License! Belongs to another device.")
            }

            val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            var currentDate: Date

            // Prefer the network UTC date; fall back to the device clock.
            try {
                val client = OkHttpClient.Builder()
                    .connectTimeout(4, TimeUnit.SECONDS)
                    .build()
                val request = Request.Builder()
                    .url("https://worldtimeapi.org/api/timezone/Etc/UTC")
                    .build()
                val response = client.newCall(request).execute()
                val bodyStr = response.body?.string() ?: ""
                val jsonObj = JSONObject(bodyStr)
                // The first ten characters of the ISO datetime are its yyyy-MM-dd day.
                val dateStr = jsonObj.getString("datetime").substring(0, 10)
                currentDate = sdf.parse(dateStr) ?: Date()
            } catch (e: Exception) {
                // Formatting and reparsing cuts the device time to midnight, so both sources
                // compare as whole days.
                val fallbackStr = sdf.format(Date())
                currentDate = sdf.parse(fallbackStr) ?: Date()
            }

            val lastSeen = getLastSeenDate(context)
            // Only a strictly earlier day is rejected; the same day as the last run passes.
            if (lastSeen != null && currentDate.before(lastSeen)) {
                return@withContext Pair(false, "System time tampering detected!")
            }
            // Saved after the rollback check and before the expiry check, so an expired key still
            // advances the last-seen day.
            saveLastSeenDate(context, currentDate)

            val expiryDate = sdf.parse(validUntil)
            // Both dates are at midnight, so a license passes on its validUntil day and fails from
            // the next day onward.
            if (expiryDate != null && currentDate.after(expiryDate)) {
                return@withContext Pair(false, "License expired on $validUntil!")
            }

            return@withContext Pair(true, "License Active (Valid until $validUntil)")
        } catch (e: Exception) {
            // Any failure, such as bad Base64, a malformed key or an unparsable date, returns
            // false with the exception message.
            return@withContext Pair(false, "Verification Failed: ${e.localizedMessage}")
        }
    }
}
