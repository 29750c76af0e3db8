/*
 * Composes the app's screens directly with isPro set to true, and checks what PRO unlocks: the PRO
 * badge in the top bar, the model fetch in Settings, and a Generate that sends PRO options and
 * audio and then keeps history. The composables take their state as MutableState parameters. The
 * test holds those states and reads the results from them, without MainActivity. Jobs launch in a
 * main-dispatcher scope and call the server GeminiRule starts, which accepts only KEY.
 */
package com.nordanor.transcreator

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

// PRO controls, composed with PRO already set: a test starts behind the licence check, as no valid
// key can be made here.
@RunWith(RobolectricTestRunner::class)
class ProScreenTest {
    @get:Rule(order = 0)
    val host = HostActivityRule()

    @get:Rule(order = 1)
    val rule = createComposeRule()

    @get:Rule(order = 2)
    val gemini = GeminiRule("KEY")

    /**
     * Shared by every composable in a test, and never changed, so all controls render unlocked.
     */
    private val isPro = mutableStateOf(true)
    // The app's screens launch on the main thread, as Android's own composition does.
    private val main = CoroutineScope(Dispatchers.Main)

    @Test
    fun topBarShowsProModeWithoutTheUnlockButton() {
        rule.setContent { topAppBar(isPro, mutableStateOf(false), mutableStateOf(false)) }
        rule.onNodeWithText("⭐ PRO MODE").assertExists()
        rule.onNodeWithText("Unlock Pro").assertDoesNotExist()
    }

    @Test
    fun settingsFetchModelsListsGeminiModelsNewestFirst() {
        // The test owns each of these states, so the fetched list, the chosen model and the busy
        // flag can be checked directly.
        val key = mutableStateOf("")
        val model = mutableStateOf("gemini-1.5-flash")
        val models = mutableStateOf(TranscreatorEngine.DEFAULT_MODELS)
        val fetching = mutableStateOf(false)
        rule.setContent { TranscreatorScreenContent(isPro, context, main, key, mutableStateOf(false), model, models, fetching) }
        rule.onNodeWithText("Fetch Available Models").performClick()
        // With an empty key, the fetch stops with a toast before any request is made.
        assertEquals("Enter API key first", ShadowToast.getTextOfLatestToast())
        // Spaces around the key: the fetch still succeeds, so the key is trimmed before it is
        // sent.
        key.value = " KEY "
        rule.onNodeWithText("Fetch Available Models").performClick()
        rule.waitFor { ShadowToast.getTextOfLatestToast() == "Fetched 4 models!" }
        // The list is replaced by four names, newest first, and the first name becomes the
        // selected model.
        assertEquals(listOf("gemini-2.5-flash", "gemini-2.0-flash", "gemini-1.5-pro", "gemini-1.5-flash"), models.value)
        assertEquals("gemini-2.5-flash", model.value)
        assertFalse(fetching.value)
        key.value = "WRONG"
        rule.onNodeWithText("Fetch Available Models").performClick()
        // A rejected key reports the server's message. waitForIdle lets the job finish, so the
        // fetching flag is clear when it is checked.
        rule.waitFor { ShadowToast.getTextOfLatestToast() == "Fetch failed: API key not valid. Please pass a valid API key." }
        rule.waitForIdle()
        assertFalse(fetching.value)
    }

    @Test
    fun proGenerateSendsOptionsAndAudioAndSavesHistory() {
        // A temp file holding the bytes 1, 2, 3. Their base-64 form, AQID, must appear as the
        // request's inline data.
        val audio = Uri.fromFile(File.createTempFile("song", ".mp3").apply { writeBytes(byteArrayOf(1, 2, 3)); deleteOnExit() })
        // Fifty old entries fill the history, so adding one drops the oldest. The saved list is
        // the new source followed by old 0 to old 48, which makes 50 entries.
        val old = List(50) { HistoryItem("t$it", "Sinhala", "English", "old $it", "", "", "", "") }
        val history = mutableStateOf(old)
        rule.setContent {
            val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) {}
            // The cache preferences are the transcreator_cache file, and the picker passed in
            // ignores its result because the audio uri is already set.
            TranscreatorMainContent(mutableStateOf(""), isPro, mutableStateOf("KEY"), context, mutableStateOf(false), mutableStateOf("gemini-2.5-flash"),
                mutableStateOf(""), mutableStateOf(""), context.getSharedPreferences("transcreator_cache", 0), mutableStateOf(""), main,
                appPrefs(), picker, mutableStateOf("🎵 song.mp3"), mutableStateOf(audio), mutableIntStateOf(0), history, listOf("Lyrics", "Suno AI", "Comparison", "History", "Logs"), PaddingValues())
        }
        rule.onNodeWithText("Source Lyrics").performTextInput("Love is all")
        rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo))[0]
            .performSemanticsAction(SemanticsActions.SetProgress) { it(90f) }
        // Switching on the first two toggles adds the [Verse], [Chorus] structure and the
        // ROMANIZATION REQUIRED instruction to the prompt.
        rule.onAllNodes(isToggleable())[0].performClick()
        rule.onAllNodes(isToggleable())[1].performClick()
        rule.onNodeWithText("✨ Generate Lyrics").performClick()
        rule.waitForText("all is Love")
        rule.waitForText("✨ Generate Lyrics")
        // Romanization is split off the shown lines.
        rule.onNodeWithText("[Verse]\nall is Love").assertExists()
        // The whole result, romanization included, is shown beneath.
        rule.onNodeWithText("[Verse]\nall is Love (love is all)").assertExists()
        val request = gemini.requests.single()
        listOf("/v1beta/models/gemini-2.5-flash:generateContent", "Highly Creative", "[Verse], [Chorus]", "ROMANIZATION REQUIRED",
            "inlineData", """"data":"AQID"""").forEach { assertTrue(it, it in request) }
        // history_data holds the list as Gson JSON, newest entry first.
        val saved: List<HistoryItem> = Gson().fromJson(appPrefs().getString("history_data", null), object : TypeToken<List<HistoryItem>>() {}.type)
        assertEquals(listOf("Love is all") + old.take(49).map { it.sourceText }, saved.map { it.sourceText })
        // The state passed in is updated to the same list that was saved.
        assertEquals(saved, history.value)
        rule.onNodeWithText("History").performClick()
        // Index 0 is the new entry, so index 1 loads old 0, which Comparison then shows.
        rule.onAllNodesWithText("Load")[1].performClick()
        assertEquals("Loaded into View", ShadowToast.getTextOfLatestToast())
        rule.onNodeWithText("Comparison").performClick()
        rule.onNodeWithText("old 0").assertExists()
        // With audio attached the cache is not used.
        rule.onNodeWithText("✨ Generate Lyrics").performClick()
        rule.waitFor { gemini.requests.size == 2 }
    }
}
