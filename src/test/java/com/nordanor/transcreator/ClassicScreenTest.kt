/*
 * Composes TranscreatorAppScreen and the history dialog wrapper directly inside a plain
 * ComponentActivity, which HostActivityRule registers before the compose rule starts it. Each test
 * writes its settings, such as api_key, to appPrefs before setContent. The PRO test sets
 * BillingManager.isPro directly, and GeminiRule resets it afterwards. A Translate click sends one
 * request to the server that GeminiRule starts. The answer is then read back from the status line,
 * the result tabs, the clipboard and the saved_history preference.
 */
package com.nordanor.transcreator

import android.app.Activity
import android.content.ClipboardManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertAll
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isNotEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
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
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

// The classic screen (TranscreatorAppScreen) and its history dialog, composed as public composables.
@RunWith(RobolectricTestRunner::class)
class ClassicScreenTest {
    /**
     * This rule must run before the order-1 rule launches ComponentActivity, because the manifest
     * does not declare that activity until this rule adds it.
     */
    @get:Rule(order = 0)
    val host = HostActivityRule()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<ComponentActivity>()

    @get:Rule(order = 2)
    val gemini = GeminiRule("KEY")

    /**
     * Types into the source field and starts the job. Callers then wait for its end themselves.
     */
    private fun translate(source: String) {
        rule.onNodeWithText("Source Lyrics").performTextInput(source)
        rule.onNodeWithText("Translate").performClick()
    }

    @Test
    fun translateFillsStatusAnalysisOverrideAndSavedHistory() {
        appPrefs().edit().putString("api_key", "KEY").commit()
        rule.setContent { TranscreatorAppScreen() }
        translate("Hallo Welt\nGuten Tag")
        // The ✅ status comes first. The next wait matches only a node whose whole text is
        // Translate, so it passes once the button shows that label again and the job has finished.
        rule.waitForText("✅")
        rule.waitForText("Translate", substring = false)
        rule.onNodeWithText("✅ Hallo Welt | English cover, balanced, soft rhyme | Tokens: ", substring = true).assertExists()
        // German is the screen's default source language, as the free test below shows by opening
        // the dropdown from German, so the prompt names a German song.
        assertTrue("English cover of a German song" in gemini.requests.single())
        rule.onNodeWithText("📋 Kopieren").performClick()
        assertEquals("Text Copied!", ShadowToast.getTextOfLatestToast())
        val clipboard = context.getSystemService(ClipboardManager::class.java)!!
        assertTrue(clipboard.primaryClip!!.getItemAt(0).text.startsWith("✅ Hallo Welt"))
        rule.onNodeWithText("Analysis").performClick()
        rule.onAllNodesWithText("Hallo Welt\nGuten Tag").assertCountEquals(2)
        // the translated result and the target override
        rule.onAllNodesWithText("Welt Hallo\nTag Guten").assertCountEquals(2)
        // Each translation is stored as one record: source, result and language joined by '|||',
        // with the newlines in source and result written as ' / '.
        assertEquals("Hallo Welt / Guten Tag|||Welt Hallo / Tag Guten|||English", appPrefs().getString("saved_history", null))
    }

    @Test
    fun rejectedKeyEndsInTheServerMessageAndFreesTheButton() {
        // WRONG is not a key GeminiRule accepts, so the server's rejection message becomes the ❌
        // status.
        appPrefs().edit().putString("api_key", "WRONG").commit()
        rule.setContent { TranscreatorAppScreen() }
        translate("Hallo")
        rule.waitForText("❌ API key not valid. Please pass a valid API key.")
        rule.waitForText("Translate", substring = false)
        rule.onNodeWithText("Translate").assertIsEnabled()
        // A failed translation stores no history.
        assertNull(appPrefs().getString("saved_history", null))
    }

    @Test
    fun freeUsersGetFreeLanguagesAndNoProControls() {
        rule.setContent { TranscreatorAppScreen() }
        rule.onNodeWithText("German").performClick()
        // With no PRO flag, the language list offers Sinhala once and does not offer Hindi.
        rule.onAllNodesWithText("Sinhala").assertCountEquals(1)
        rule.onAllNodesWithText("Hindi").assertCountEquals(0)
        rule.onNodeWithText("Sinhala").performClick()
        rule.onNodeWithText("🔒 Datei hochladen\n(nur für PRO)").performClick()
        // The locked upload button must not launch a file picker.
        assertNull(shadowOf(rule.activity).nextStartedActivityForResult)
        // Sliders are the nodes that carry progress range info, and a free user gets every one of
        // them disabled.
        rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo)).assertAll(isNotEnabled())
        // The check goes by position: the first and third toggles are locked for free users, and
        // the second can still be switched on.
        val boxes = rule.onAllNodes(isToggleable())
        boxes[0].assertIsNotEnabled()
        boxes[2].assertIsNotEnabled()
        boxes[1].performClick().assertIsOn()
        rule.onNodeWithText("Source Lyrics").performTextInput("one\nbeautiful")
        // Only the last line is estimated. The line 'beautiful' gives 5, the same count
        // countSyllablesInText returns for it in RulesTest.
        rule.onNodeWithText("🎵 Last line estimate: ~5 Syllables").assertExists()
        // Copying blank text does nothing.
        rule.onNodeWithText("Compare").performClick()
        // The third copy button is the one on the Compare tab, whose text is still blank, so no
        // toast is shown.
        rule.onAllNodesWithText("📋 Kopieren")[2].performClick()
        assertNull(ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun proPicksAFileAndSavedHistoryLoadsOnTheNextStart() {
        BillingManager.isPro = true
        appPrefs().edit().putString("api_key", "KEY").commit()
        // Registers NamedDocuments under the authority docs, so the picked uri below resolves to
        // the display name lyrics.txt.
        Robolectric.setupContentProvider(NamedDocuments::class.java, "docs")
        // Clearing and then setting shown removes the screen and composes it again. History must
        // then come from preferences, not from remembered state.
        var shown by mutableStateOf(true)
        rule.setContent { if (shown) TranscreatorAppScreen() }
        rule.onNodeWithText("📂 Datei hochladen\n(Source Lyrics)").performClick()
        val picker = shadowOf(rule.activity).nextStartedActivityForResult
        // The picker's result is delivered by hand, as a content uri under the docs authority.
        shadowOf(rule.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://docs/1")))
        rule.onNodeWithText("📎 Datei geladen: lyrics.txt").assertExists()
        // The picked file's text is what gets transcreated.
        shadowOf(rule.activity.contentResolver).registerInputStream(Uri.parse("content://docs/1"), "Hallo Welt".byteInputStream())
        rule.onNodeWithText("Translate").performClick()
        rule.waitForText("✅")
        rule.waitForText("Translate", substring = false)
        // Drops the screen and waits a frame before bringing it back, so that all its remembered
        // state is lost.
        shown = false
        rule.waitForIdle()
        shown = true
        rule.onNodeWithText("History").performClick()
        rule.onNodeWithText("Load").performClick()
        rule.onNodeWithText("Compare").performClick()
        rule.onNodeWithText("Hallo Welt").assertExists()
        // PRO keeps the screen's Structure and Romanize options on.
        rule.onNodeWithText("[Verse] / Welt Hallo (hallo welt)").assertExists()
    }

    @Test
    fun historyDialogListsDeletesAndCloses() {
        // Two entries, so deleting one shows how both the state and the stored record change.
        val items = mutableStateOf(listOf(TranslationHistoryItem("Hallo", "Hello", "English"), TranslationHistoryItem("Tschüss", "Bye", "English")))
        var dismissed = 0
        // The dismiss callback only counts calls and does not remove the dialog, so the dialog
        // stays on screen after Load and Close.
        rule.setContent { HistoryDialogClosureWrapper(context, "English", items, appPrefs()) { dismissed++ } }
        rule.onNodeWithText("Translation History").assertExists()
        // Deleting the first entry shrinks the list state and rewrites saved_history from the
        // entries that remain.
        rule.onAllNodesWithText("Delete")[0].performClick()
        assertEquals(listOf("Tschüss"), items.value.map { it.sourceInput })
        assertEquals("Tschüss|||Bye|||English", appPrefs().getString("saved_history", null))
        rule.onNodeWithText("Source: Hallo...").assertDoesNotExist()
        rule.onNodeWithText("Load").performClick()
        rule.onNodeWithText("Close").performClick()
        // Load and Close each call the dismiss callback once, which gives the count of 2.
        assertEquals(2, dismissed)
        rule.onNodeWithText("Delete").performClick()
        // Deleting the last entry shows the empty-list message.
        rule.onNodeWithText("No saved translations yet.").assertExists()
    }

    // A document provider that names every document "lyrics.txt".
    class NamedDocuments : ContentProvider() {
        override fun onCreate() = true
        /**
         * Every query returns one row whose only column is DISPLAY_NAME, whatever uri or
         * projection is asked for.
         */
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?) =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf("lyrics.txt")) }
        override fun getType(uri: Uri) = "text/plain"
        /**
         * Writes are not supported: insert returns null, and delete and update report zero rows.
         */
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }
}
