/*
 * Launches MainActivity with stored preferences and runs Generate end to end against the server
 * GeminiRule starts, which accepts only KEY. Each test types lyrics and clicks Generate. It waits
 * first for the result text and then for the button label to return, and then checks the tabs, the
 * single recorded request, toasts and preferences. BillingManager is never set here, so every
 * request uses free settings, even when another model is stored.
 */
package com.nordanor.transcreator

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

// The main screen's Generate job through MainActivity, for a free user, against the Gemini stand-in.
@RunWith(RobolectricTestRunner::class)
class GenerateTest {
    @get:Rule(order = 0)
    val rule = createEmptyComposeRule()

    @get:Rule(order = 1)
    val gemini = GeminiRule("KEY")

    /**
     * With empty lyrics nothing is typed, so a repeated Generate sends whatever the field already
     * holds.
     */
    private fun generate(lyrics: String = "") {
        if (lyrics.isNotEmpty()) rule.onNodeWithText("Source Lyrics").performTextInput(lyrics)
        rule.onNodeWithText("✨ Generate Lyrics").performClick()
    }

    @Test
    fun generateFillsLyricsSunoComparisonAndLogs() {
        // custom_model is stored, yet the request checked below still names gemini-1.5-flash,
        // because a free user cannot pick the model.
        val scenario = launchApp("eula_accepted" to true, "api_key" to "KEY", "custom_model" to "gemini-2.5-flash")
        generate("Love is all we need\nHold me tight")
        rule.waitForText("need we all is Love")
        rule.waitForText("✨ Generate Lyrics")
        // The lyrics field and, beneath it, the whole result
        rule.onAllNodesWithText("need we all is Love\ntight me Hold").assertCountEquals(2)
        // Each recorded request is raw text, path included, so the checks are substring matches.
        // The '\\n' in the lyrics is a newline as it appears escaped in JSON.
        val request = gemini.requests.single()
        // A free user's request: the fixed model, middle style and rhyme, no PRO options.
        listOf("/v1beta/models/gemini-1.5-flash:generateContent", "Love is all we need\\nHold me tight", "English cover of a Sinhala song",
            "balanced approach", "soft rhymes").forEach { assertTrue(it, it in request) }
        listOf("[Verse]", "ROMANIZATION", "inlineData").forEach { assertTrue(it, it !in request) }
        rule.onNodeWithText("Suno AI").performClick()
        rule.onNodeWithText("Love is all we").assertExists()
        rule.onNodeWithText("English cover, balanced, soft rhyme").assertExists()
        rule.onNodeWithText("Copy Style").performClick()
        assertEquals("Style Copied!", ShadowToast.getTextOfLatestToast())
        rule.onNodeWithText("Open Suno Create").performClick()
        // The create button starts a view activity, and the shadow reports its intent as the next
        // one started.
        scenario.onActivity { assertEquals("https://suno.com/create", shadowOf(it).nextStartedActivity.dataString) }
        rule.onNodeWithText("Comparison").performClick()
        // The input field and, beside the result, the source that was sent
        rule.onAllNodesWithText("Love is all we need\nHold me tight").assertCountEquals(2)
        rule.onNodeWithText("need we all is Love\ntight me Hold").assertExists()
        rule.onNodeWithText("Logs").performClick()
        // The log node's text list is joined into one string. The count after 'Tokens:' must be a
        // positive integer that ends its line.
        val logs = rule.onNodeWithText("Success! Tokens:", substring = true).fetchSemanticsNode().config[SemanticsProperties.Text].joinToString()
        assertTrue(logs, Regex("Success! Tokens: [1-9][0-9]*\n").containsMatchIn(logs))
        // A free user's Generate saves nothing under history_data.
        assertNull(appPrefs().getString("history_data", null))
    }

    @Test
    fun generateAsksForKeyThenForLyrics() {
        launchApp("eula_accepted" to true)
        generate()
        // No api_key is stored, so Generate stops with this toast, and the key field the test
        // fills next belongs to the Settings dialog.
        assertEquals("Please set Gemini API Key in Settings", ShadowToast.getTextOfLatestToast())
        rule.onNodeWithText("Gemini API Key").performTextInput("KEY")
        rule.onNodeWithText("Save").performClick()
        generate()
        // Once a key is saved, an empty source is refused next.
        assertEquals("Enter lyrics first", ShadowToast.getTextOfLatestToast())
        // Neither refusal reaches the server.
        assertTrue(gemini.requests.isEmpty())
    }

    @Test
    fun sameRequestAgainComesFromTheCache() {
        launchApp("eula_accepted" to true, "api_key" to "KEY")
        generate("Stay with me")
        rule.waitForText("me with Stay")
        rule.waitForText("✨ Generate Lyrics")
        // The output field is the editable node whose whole text is the result.
        val lyricsField = rule.onNode(hasText("me with Stay") and hasSetTextAction())
        lyricsField.performTextInput("edited ")
        generate()
        // The repeated Generate has the same source and settings, so it comes from the cache. The
        // output field again holds exactly the cached result, and no second request is sent.
        lyricsField.assertExists()
        rule.onNodeWithText("Logs").performClick()
        rule.onNodeWithText("⚡ Loaded instantly from Local Cache!", substring = true).assertExists()
        assertEquals(1, gemini.requests.size)
        // A new glossary changes the request, so it is not served from the cache.
        rule.onNodeWithText("Glossary (terms to keep)").performTextInput("Stay")
        generate()
        // waitFor polls until the second request has arrived.
        rule.waitFor { gemini.requests.size == 2 }
    }

    @Test
    fun rejectedKeyLogsTheServerMessageAndKeepsTheOutput() {
        launchApp("eula_accepted" to true, "api_key" to "WRONG")
        generate("Stay with me")
        // The server's rejection is logged with the Error prefix.
        rule.waitForText("❌ Error: API key not valid. Please pass a valid API key.")
        rule.waitForText("✨ Generate Lyrics")
        // On failure the screen switches to the Logs tab.
        rule.onNodeWithText("Logs").assertIsSelected()
        rule.onNodeWithText("Lyrics").performClick()
        // The Lyrics tab shows no result text, and no history is saved.
        rule.onNodeWithText("me with Stay", substring = true).assertDoesNotExist()
        assertNull(appPrefs().getString("history_data", null))
    }
}
