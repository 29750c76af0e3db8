/*
 * Calls TranscreatorEngine's text functions and OfflineLicenseManager directly, without any
 * screen. Splitting, syllable counting and cache keys are checked against worked inputs. The HWID
 * is checked for its format and for changing when ANDROID_ID changes. A licence key is split
 * across lines and still reaches the device check, which shows that the whitespace is removed
 * before decoding.
 */
package com.nordanor.transcreator

import android.provider.Settings
import android.util.Base64
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// The engine's text rules and the licence rules that can be reached without a valid key.
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @Test
    fun separateTextContentSplitsRomanizationOff() {
        // '(helo)' is split off its line, and the whole '[Chorus] (la la)' line goes to
        // romanization. The parenthesis on the Sinhala line stays in the clean text, and so does
        // the indent. Five lines give four clean lines and three romanization lines, so the two
        // lists are not aligned by index.
        val (clean, roman) = TranscreatorEngine.separateTextContent("Hello (helo)\n[Chorus] (la la)\n\nකවිය (ලා)\n  indented")
        assertEquals(listOf("Hello", "", "කවිය (ලා)", "  indented"), clean)
        assertEquals(listOf("(helo)", "[Chorus] (la la)", ""), roman)
    }

    @Test
    fun countSyllablesInTextCountsVowelsScriptsAndViramas() {
        assertEquals(5, TranscreatorEngine.countSyllablesInText("beautiful"))
        // The three CJK characters count one each and the Devanagari cluster counts one, for 4.
        assertEquals(3 + 1, TranscreatorEngine.countSyllablesInText("日本語 क्ष"))
        // A virama never takes the count below the other scripts' count.
        assertEquals(1, TranscreatorEngine.countSyllablesInText("a्"))
    }

    @Test
    fun cacheKeyIsAHashOfEverySetting() {
        // The same ten inputs always give the same 32-digit lowercase hex key. Changing a flag,
        // moving a slider by 1, changing the model or changing the source language each gives a
        // different key.
        val key = TranscreatorEngine.getCacheKey("text", "Sinhala", "English", 50f, 50f, "gemini-1.5-flash", false, false, false, "")
        assertTrue(key.matches(Regex("[0-9a-f]{32}")))
        assertEquals(key, TranscreatorEngine.getCacheKey("text", "Sinhala", "English", 50f, 50f, "gemini-1.5-flash", false, false, false, ""))
        listOf(
            TranscreatorEngine.getCacheKey("text", "Sinhala", "English", 50f, 50f, "gemini-1.5-flash", false, false, true, ""),
            TranscreatorEngine.getCacheKey("text", "Sinhala", "English", 51f, 50f, "gemini-1.5-flash", false, false, false, ""),
            TranscreatorEngine.getCacheKey("text", "Sinhala", "English", 50f, 50f, "gemini-2.5-flash", false, false, false, ""),
            TranscreatorEngine.getCacheKey("text", "Hindi", "English", 50f, 50f, "gemini-1.5-flash", false, false, false, ""),
        ).forEach { assertNotEquals(key, it) }
    }

    @Test
    fun hwidIsGroupedHexBoundToTheAndroidId() {
        val hwid = OfflineLicenseManager.getHwid(context)
        assertTrue(hwid, hwid.matches(Regex("[0-9A-F]{4}(-[0-9A-F]{4}){3}")))
        // Robolectric lets the test rewrite ANDROID_ID, and the HWID follows the change.
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "another-device")
        assertNotEquals(hwid, OfflineLicenseManager.getHwid(context))
    }

    @Test
    fun licenceKeyIsReadAcrossLineBreaksAndSpacesBeforeItsSignatureIsChecked() = runBlocking {
        val key = b64("2099-12-31|" + Base64.encodeToString(ByteArray(64) { 7 }, Base64.NO_WRAP))
        // The key is cut into 10-character pieces joined by a newline and a space. It still fails
        // only at the device check, not at decoding, so the line breaks and spaces are removed
        // first.
        val typed = key.chunked(10).joinToString("\n ")
        assertEquals(false to "Invalid License! Belongs to another device.", OfflineLicenseManager.verifyLicenseOffline(context, typed))
    }
}
