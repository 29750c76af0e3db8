/*
 * Drives MainActivity through launchApp, which writes the given preferences before launching, and
 * checks the terms dialog, the top bar's licence and Settings dialogs, and how their results
 * persist in appPrefs. The compose rule is created empty, so each test launches the activity
 * itself. GeminiRule accepts only the key KEY, and after each test it closes every scenario
 * launchApp started. Tests that reopen the app close their first scenario and launch again, which
 * proves the state is read back from preferences and not from memory.
 */
package com.nordanor.transcreator

import android.content.ClipboardManager
import android.util.Base64
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.espresso.Espresso
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

// The first screen, the terms, the top bar, Settings and the licence dialog, through MainActivity.
@RunWith(RobolectricTestRunner::class)
class AppDialogsTest {
    /**
     * Order 0 makes this the outer rule, so GeminiRule's after() closes the launched activities
     * before this rule is torn down.
     */
    @get:Rule(order = 0)
    val rule = createEmptyComposeRule()

    @get:Rule(order = 1)
    val gemini = GeminiRule("KEY")

    /**
     * Settings is reached through the top bar's overflow button, which is found by its content
     * description.
     */
    private fun openSettings() = rule.onNodeWithContentDescription("More Options").performClick()

    @Test
    fun startsWithTermsDialogOverMainScreen() {
        launchApp()
        rule.onNodeWithText("Terms & Conditions").assertIsDisplayed()
        rule.onNodeWithText("Smart Lyric Transcreator").assertExists()
        rule.onNodeWithText("Free Mode (Limited 🔐)").assertExists()
        rule.onNodeWithText("✨ Generate Lyrics").assertExists()
    }

    @Test
    fun termsCloseOnlyOnAcceptAndStayAccepted() {
        val scenario = launchApp()
        // Back must leave the terms dialog open; only Accept dismisses it.
        Espresso.pressBack()
        rule.onNodeWithText("Terms & Conditions").assertIsDisplayed()
        rule.onNodeWithText("Accept").performClick()
        rule.onNodeWithText("Terms & Conditions").assertDoesNotExist()
        // Acceptance is stored under eula_accepted, and the relaunch below reads it back, so the
        // dialog stays away.
        assertTrue(appPrefs().getBoolean("eula_accepted", false))
        scenario.close()
        launchApp()
        rule.onNodeWithText("Terms & Conditions").assertDoesNotExist()
    }

    @Test
    fun termsExitFinishesTheActivity() {
        lateinit var activity: MainActivity
        // onActivity hands over the live instance, so its finishing flag can still be read after
        // Exit is clicked.
        launchApp().onActivity { activity = it }
        rule.onNodeWithText("Exit").performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun topBarOpensBuyLicenseAndSettings() {
        // Storing eula_accepted as true skips the terms dialog, so the top bar can be reached.
        launchApp("eula_accepted" to true)
        rule.onNodeWithText("Unlock Pro").performClick()
        rule.onNodeWithText("Buy License").assertIsDisplayed()
        rule.onNodeWithText("Dismiss").performClick()
        rule.onNodeWithText("Buy License").assertDoesNotExist()
        openSettings()
        rule.onNodeWithText("Settings").assertIsDisplayed()
    }

    @Test
    fun settingsStoreTheTrimmedKeyOnlyOnSave() {
        val scenario = launchApp("eula_accepted" to true)
        openSettings()
        rule.onNodeWithText("gemini-1.5-flash (Locked)").assertExists()
        rule.onNodeWithText("🔒 Custom models unlocked in PRO mode").assertExists()
        // The key is typed with spaces around it, and Save stores it trimmed. Save also writes
        // custom_model, and the value it writes differs from the locked model name shown to a free
        // user.
        rule.onNodeWithText("Gemini API Key").performTextInput("  KEY  ")
        rule.onNodeWithText("Save").performClick()
        assertEquals("KEY", appPrefs().getString("api_key", null))
        assertEquals("models/gemini-flash-latest", appPrefs().getString("custom_model", null))
        openSettings()
        // The edit is dismissed with Back rather than saved, so the stored key must stay KEY.
        rule.onNodeWithText("KEY").performTextReplacement("OTHER")
        Espresso.pressBack()
        rule.onNodeWithText("Settings").assertDoesNotExist()
        assertEquals("KEY", appPrefs().getString("api_key", null))
        scenario.close()
        launchApp()
        openSettings()
        // After a relaunch, the dialog fills the field with the saved key.
        rule.onNodeWithText("KEY").assertExists()
    }

    @Test
    fun buyLicenseShowsHwidAndRefusesKeysThatDoNotVerify() {
        launchApp("eula_accepted" to true)
        rule.onNodeWithText("Unlock Pro").performClick()
        val hwid = OfflineLicenseManager.getHwid(context)
        rule.onNodeWithText(hwid).assertExists()
        rule.onNodeWithContentDescription("Copy HWID").performClick()
        assertEquals("HWID Copied!", ShadowToast.getTextOfLatestToast())
        val clipboard = context.getSystemService(ClipboardManager::class.java)!!
        assertEquals(hwid, clipboard.primaryClip!!.getItemAt(0).text)
        // This is a 64-byte signature that was not made for this device.
        val otherSignature = Base64.encodeToString(ByteArray(64) { 1 }, Base64.NO_WRAP)
        for ((key, message) in listOf(
            b64("2099-12-31") to "Invalid License Key format!",
            b64("2099-12-31|$otherSignature") to "Invalid License! Belongs to another device.",
            "x" to "Verification Failed: bad base-64",
        )) {
            // Each case replaces the key text and waits for its message. A payload with no '|' and
            // no signature fails the format check. A payload with a signature that does not match
            // fails the device check. Text that is not base-64 surfaces the decoder's own message.
            rule.onNodeWithText("License Key").performTextReplacement(key)
            rule.onNodeWithText("Activate").performClick()
            rule.waitForText(message)
        }
        // After three failed attempts the dialog is still open, nothing is stored under
        // license_key, and the mode label still reads free.
        rule.onNodeWithText("Buy License").assertExists()
        assertNull(appPrefs().getString("license_key", null))
        rule.onNodeWithText("Free Mode (Limited 🔐)").assertExists()
    }

    @Test
    fun storedLicenseIsVerifiedAgainOnLaunch() {
        // The stored key is checked again at start. A malformed key is reported in Logs and PRO
        // stays locked, but the stored value is kept.
        launchApp("eula_accepted" to true, "license_key" to b64("no signature"))
        rule.onNodeWithText("Logs").performClick()
        rule.waitForText("❌ Invalid License Key format!")
        rule.onNodeWithText("Unlock Pro").assertExists()
        assertFalse(appPrefs().getString("license_key", "")!!.isEmpty())
    }
}
