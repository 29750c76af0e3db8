/*
 * Builds the Compose UI of a lyric transcreation app hosted by one activity. App reads the API
 * key, license key, chosen model, EULA flag and JSON history from SharedPreferences into Compose
 * state, then passes that state by reference to the main screen and to the terms, settings and
 * license dialogs, so a write in any child shows up everywhere. The main screen collects lyrics,
 * languages, sliders and switches. Its Generate handler either restores a result from a separate
 * cache preferences file or launches a coroutine that fills the shared output states shown across
 * five tabs. Pro mode, set by an offline license check at launch or on activation, gates the
 * language lists, sliders, most switches, audio, model choice and history. TranscreatorAppScreen
 * is a second, self-contained screen with a similar flow, fed by billing state and a history
 * string split on "|||".
 */
package com.nordanor.transcreator

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AudioFile
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Single activity; all screens are drawn by the App composable set in onCreate.
 * Hosts the Compose screen inside the Material theme, on a full-size surface using the background
 * color.
 */
class MainActivity : ComponentActivity() {

    /**
     * Sets the Compose content each time the activity is created; after a recreation such as a
     * rotation, values held with rememberSaveable inside App are restored, while values held with
     * plain remember start again from their initial values.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background
                ) {
                    App()
                }
            }
        }
    }
}

/**
 * Root composable that owns the screen state and both preference files. It hands each MutableState
 * down by reference, so the main content, the top bar and the dialogs all read and write the same
 * objects. Each dialog is composed only while its Boolean flag is true.
 */
@Composable
fun App() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Holds settings, the license key, the EULA flag and the JSON history; the file name matches
    // PREFS_NAME, so TranscreatorAppScreen opens the same file.
    val prefs = remember { context.getSharedPreferences("transcreator_prefs", Context.MODE_PRIVATE) }
    // Generation results are cached in their own file, so the cache keys tested in
    // transcreatorGenerateClick cannot collide with setting keys such as "api_key".
    val cachePrefs = remember { context.getSharedPreferences("transcreator_cache", Context.MODE_PRIVATE) }

    // Starts false on every fresh launch; only the launch-time verifyLicense call or the Activate
    // path can turn it on, so a stored key does not unlock pro features until its check has
    // finished.
    val isPro = rememberSaveable { mutableStateOf(false) }

    // The elvis fallback covers the nullable return type of getString, so the state always holds a
    // String; an empty key later makes Generate open the settings dialog instead of running.
    val apiKey = rememberSaveable { mutableStateOf(prefs.getString("api_key", "") ?: "") }
    val licenseKey = rememberSaveable { mutableStateOf(prefs.getString("license_key", "") ?: "") }
    // Used only in pro mode; free mode sends a fixed model name chosen in
    // transcreatorGenerateClick, whatever this holds.
    val selectedLrcModel = rememberSaveable { mutableStateOf(prefs.getString("custom_model", "models/gemini-flash-latest") ?: "models/gemini-flash-latest") }

    // Model state
    val availableModels = remember { mutableStateOf(TranscreatorEngine.DEFAULT_MODELS) }

    // Read once on first composition; EulaAcceptButton later updates both this state and the
    // stored flag.
    val termsAccepted = rememberSaveable { mutableStateOf(prefs.getBoolean("eula_accepted", false)) }
    // Seeded once from the stored flag, so the terms dialog appears on every launch until Accept
    // has been pressed once, and never afterwards.
    val showTermsDialog = rememberSaveable { mutableStateOf(!termsAccepted.value) }

    // Both flags are toggled from the top bar: the overflow icon opens settings and the Unlock Pro
    // button opens the purchase dialog, as wired in topAppBar.
    val showSettingsDialog = rememberSaveable { mutableStateOf(false) }
    val showPurchaseDialog = rememberSaveable { mutableStateOf(false) }

    // Generation parameters
    val customLyrics = rememberSaveable { mutableStateOf("") }
    // Filled by a generation result or a loaded history entry, and editable by hand in the Suno AI
    // tab.
    val sunoStyle = rememberSaveable { mutableStateOf("") }

    // Plain remember, not saveable; null means no audio is attached, which is also the condition
    // under which transcreatorGenerateClick may answer from the cache.
    val audioUri = remember { mutableStateOf<Uri?>(null) }
    // Starts as "Audio Ref: None" and is replaced by the picked file's display name.
    val selectedFileName = rememberSaveable { newAudioLabelState() }
    // GetContent hands back null when the user backs out of the picker; the let block then does
    // nothing, so the previous attachment and label stay as they were.
    val audioPicker = rememberLauncherForActivityResult(contract = ActivityResultContracts.GetContent()) { uri ->
        uri?.let {
            audioUri.value = it
            var fileName = "Unknown File"
            // Asks the content resolver for the file's metadata; a null cursor, an empty cursor or
            // a missing DISPLAY_NAME column all leave the "Unknown File" fallback in place.
            val cursor = context.contentResolver.query(it, null, null, null, null)
            cursor?.use { c ->
                if (c.moveToFirst()) {
                    val nameIndex = c.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)
                    if (nameIndex != -1) {
                        fileName = c.getString(nameIndex)
                    }
                }
            }
            // The label is the bare display name, for example "demo.mp3", with no prefix added, or
            // "Unknown File" when no name was found.
            selectedFileName.value = fileName
        }
    }

    // Song title for the Suno AI tab, written by generation results and by history Load, and
    // editable by the user.
    val sunoSpecificTitle = rememberSaveable { mutableStateOf("") }

    // Settings State
    val logs = rememberSaveable { mutableStateOf("") }

    // History State
    val historyList = remember {
        // Reads the JSON array that saveHistory writes under the same key; a missing key is read
        // as "[]", which parses to an empty list.
        val json = prefs.getString("history_data", "[]") ?: "[]"
        // The anonymous TypeToken subclass keeps the generic type List<HistoryItem> at runtime, so
        // Gson builds HistoryItem objects rather than untyped maps.
        val type = object : TypeToken<List<HistoryItem>>() {}.type
        // Gson returns null for a document such as the literal "null"; the elvis operator turns
        // that into an empty list so the state never holds null.
        val list: List<HistoryItem> = Gson().fromJson(json, type) ?: emptyList()
        mutableStateOf(list)
    }
    // Plain remember, so the selected tab goes back to the first tab after a recreation.
    val selectedHistoryTab = remember { mutableIntStateOf(0) }
    // The order matters: TranscreatorMainContent branches on the index, with 0 for Lyrics, 1 for
    // Suno AI, 2 for Comparison, 3 for History and 4 for Logs.
    val tabs = listOf("Lyrics", "Suno AI", "Comparison", "History", "Logs")

    // Auto-verify license on launch
    LaunchedEffect(Unit) {
        // The Unit key runs this once when App enters composition. A blank stored key skips the
        // check and isPro stays false.
        if (licenseKey.value.isNotBlank()) {
            verifyLicense(scope, isPro, context, logs, licenseKey.value)
        }
    }

    // The top bar receives the pro flag and both dialog flags; the content receives every shared
    // state plus the Scaffold padding.
    Scaffold(
        topBar = { topAppBar(isPro, showPurchaseDialog, showSettingsDialog) }
    ) { padding ->
        TranscreatorMainContent(
            sunoSpecificTitle,
            isPro,
            apiKey,
            context,
            showSettingsDialog,
            selectedLrcModel,
            customLyrics,
            sunoStyle,
            cachePrefs,
            logs,
            scope,
            prefs,
            audioPicker,
            selectedFileName,
            audioUri,
            selectedHistoryTab,
            historyList,
            tabs,
            padding
        )
    }

    // onDismissRequest is empty, so back presses and taps outside do not close the dialog; it ends
    // only through Accept, which persists the choice, or Exit, which finishes the activity.
    if (showTermsDialog.value) {
        AlertDialog(
            onDismissRequest = {},
            confirmButton = { EulaAcceptButton(termsAccepted, prefs, showTermsDialog) },
            dismissButton = { ExitButton(context) },
            title = { Text("Terms & Conditions") },
            text = { TermsText() }
        )
    }

    // The drafts below are remembered inside this branch, so they are dropped when the dialog
    // closes and seeded again from the saved values on the next opening. Dismissing without Save
    // leaves apiKey and the model unchanged.
    if (showSettingsDialog.value) {
        // Edited copies, written back only when the dialog is confirmed
        val tempApiKey = remember { mutableStateOf(apiKey.value) }
        val tempModel = remember { mutableStateOf(selectedLrcModel.value) }
        val modelMenuExpanded = remember { mutableStateOf(false) }
        // True while a model list request runs; the fetch button is disabled as long as it stays
        // true.
        val isFetchingModels = remember { mutableStateOf(false) }

        // The content edits only tempApiKey and tempModel; SaveSettingsButton copies them back
        // into the real states and into prefs.
        AlertDialog(
            onDismissRequest = { showSettingsDialog.value = false },
            confirmButton = { SaveSettingsButton(apiKey, selectedLrcModel, prefs, showSettingsDialog, tempApiKey, tempModel) },
            title = { SettingsDialogTitle() },
            text = { TranscreatorScreenContent(isPro, context, scope, tempApiKey, modelMenuExpanded, tempModel, availableModels, isFetchingModels) }
        )
    }

    // Remembered inside the branch, so the device id is computed once per opening, and the typed
    // key and status message start empty each time the dialog opens.
    if (showPurchaseDialog.value) {
        val hwid = remember { OfflineLicenseManager.getHwid(context) }
        val licenseInput = remember { mutableStateOf("") }
        val activationMessage = remember { mutableStateOf("") }

        // Activate checks the typed licenseInput and reports through activationMessage; Dismiss
        // only clears the dialog flag.
        AlertDialog(
            onDismissRequest = { showPurchaseDialog.value = false },
            confirmButton = { ActivateLicenseButton(scope, context, licenseKey, prefs, isPro, showPurchaseDialog, activationMessage, licenseInput) },
            dismissButton = { DismissButton(showPurchaseDialog) },
            title = { Text("Buy License") },
            text = { HwidRow(hwid, context, licenseInput, activationMessage) }
        )
    }
}

@Composable
private fun TermsText() {
    Text("Smart Lyric Transcreator sends the lyrics you enter, and any audio you attach, to Google's Gemini API with your own API key. Use only lyrics you have the right to adapt. Results are generated by AI and come without warranty.", fontSize = 12.sp)
}

@Composable
private fun SettingsDialogTitle() {
    Text("Settings")
}

// The main screen: inputs and options, the Generate button, and the five result tabs.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TranscreatorMainContent(
    sunoTitle: MutableState<String>,
    isPro: MutableState<Boolean>,
    apiKey: MutableState<String>,
    context: Context,
    showSettingsDialog: MutableState<Boolean>,
    model: MutableState<String>,
    lyrics: MutableState<String>,
    sunoStyle: MutableState<String>,
    cachePrefs: SharedPreferences,
    logs: MutableState<String>,
    scope: CoroutineScope,
    prefs: SharedPreferences,
    audioPicker: ManagedActivityResultLauncher<String, Uri?>,
    audioLabel: MutableState<String>,
    audioUri: MutableState<Uri?>,
    selectedTab: MutableIntState,
    historyList: MutableState<List<HistoryItem>>,
    tabs: List<String>,
    padding: PaddingValues
) {
    // Saveable state built through the factory helpers; the source language starts as "Sinhala"
    // and the target as "English".
    val sourceLang = rememberSaveable { newSourceLanguageState() }
    val targetLang = rememberSaveable { newTargetLanguageState() }
    // Menu flags and, below, the processing flag use plain remember, so after a recreation the
    // menus are closed and the Generate button is enabled again.
    val sourceMenuExpanded = remember { newFlagState45() }
    val targetMenuExpanded = remember { newFlagState49() }
    // Glossary text, passed into the cache key and into the generation call.
    val glossary = rememberSaveable { newTextState67() }
    // Style and rhyme start at 50 on a 0–100 range; their labels show the truncated integer, so
    // 49.7 reads "Style: 49".
    val style = rememberSaveable { newSliderStateA() }
    val rhyme = rememberSaveable { newSliderStateB() }
    // The Structure, LRC and Romanize switches all start off.
    val structure = rememberSaveable { newFlagState79() }
    val lrc = rememberSaveable { newFlagState83() }
    val roman = rememberSaveable { newFlagState87() }
    val processing = remember { newFlagState91() }
    // outputLyrics holds the separated lyric lines shown in the Lyrics tab, rawResult holds the
    // full result text previewed beneath them, and originalSource holds the input text kept for
    // the Comparison tab.
    val outputLyrics = rememberSaveable { newTextState95() }
    val rawResult = rememberSaveable { newTextState99() }
    val originalSource = rememberSaveable { newTextState103() }

    // padding(padding) applies the Scaffold insets before the scroll, and the horizontal padding
    // comes after it, so the margins scroll with the content.
    Column(Modifier.padding(padding).fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Free users get FREE_LANGS in both menus; pro users get separate source and target lists
        // from the engine.
        SourceLanguageDropdownBox(sourceMenuExpanded, sourceLang, if (isPro.value) TranscreatorEngine.SOURCE_LANGUAGES else TranscreatorEngine.FREE_LANGS)
        TargetLanguageDropdownBox(targetMenuExpanded, targetLang, if (isPro.value) TranscreatorEngine.TARGET_LANGUAGES else TranscreatorEngine.FREE_LANGS)
        OutlinedTextField(lyrics.value, { transcreatorTextChange(lyrics, it) }, Modifier.fillMaxWidth().height(150.dp), label = { Text("Source Lyrics") })
        // Estimates the syllables of the last non-blank line. For "a\nb\n\n" the lines are "a",
        // "b", "" and "", so "b" is counted; text with no non-blank line passes an empty string.
        Text("🎵 Last line estimate: ~${TranscreatorEngine.countSyllablesInText(lyrics.value.lines().lastOrNull { it.isNotBlank() } ?: "")} Syllables", fontSize = 12.sp, color = Color(0xFF2CC985))
        OutlinedTextField(glossary.value, { onInputTextLabelValueChange(glossary, it) }, Modifier.fillMaxWidth(), label = { Text("Glossary (terms to keep)") })
        // The audio row offers attaching only in pro mode; the chosen Uri and label are App's
        // shared states.
        transcreatorAudioRow(audioPicker, audioLabel, audioUri, isPro)
        Text("Style: ${style.floatValue.toInt()}", fontSize = 12.sp)
        // The slider is disabled for free users, and transcreatorProSliderChange also ignores
        // changes when not pro, so the value keeps its last setting.
        Slider(style.floatValue, { transcreatorProSliderChange(isPro, style, it) }, enabled = isPro.value, valueRange = 0f..100f)
        Text("Rhyme: ${rhyme.floatValue.toInt()}", fontSize = 12.sp)
        Slider(rhyme.floatValue, { transcreatorProSliderChange(isPro, rhyme, it) }, enabled = isPro.value, valueRange = 0f..100f)
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Text("Structure", fontSize = 12.sp)
            // Structure and Romanize are gated twice, by enabled and by the handler; LRC below
            // goes through the ungated handler and is open to free users.
            Switch(structure.value, { transcreatorProSwitchChange(isPro, structure, it) }, enabled = isPro.value)
            Text("Romanize", fontSize = 12.sp)
            Switch(roman.value, { transcreatorProSwitchChange(isPro, roman, it) }, enabled = isPro.value)
            Text("LRC", fontSize = 12.sp)
            Switch(lrc.value, { transcreatorSwitchChange(lrc, it) })
        }
        // Hands every input and output state to the click handler; by position, structure, lrc and
        // roman become its first, second and third switch parameters.
        Button(onClick = {
            transcreatorGenerateClick(context, cachePrefs, scope, apiKey, showSettingsDialog, lyrics, isPro, model, sourceLang, targetLang, style, rhyme, structure, lrc, roman, audioUri, logs, outputLyrics, rawResult, originalSource, sunoTitle, sunoStyle, selectedTab, processing, glossary, prefs, historyList)
        }, Modifier.fillMaxWidth(), enabled = !processing.value) { transcreatorGenerateLabel(processing) }
        // The tab row and the when below both use selectedTab, so a tab click and a history Load
        // both switch what is shown.
        ScrollableTabRow(selectedTabIndex = selectedTab.intValue, edgePadding = 0.dp) { transcreatorResultTabs(tabs, selectedTab) }
        when (selectedTab.intValue) {
            // Lyrics tab: an editable field for the separated lines, a copy button, and a
            // monospace preview of the full result.
            0 -> {
                LyricsField(outputLyrics)
                TextButton(onClick = { copyLyrics(outputLyrics, context) }) { Text("Copy Lyrics") }
                ResultPreview(rawResult)
            }
            1 -> {
                // Suno AI tab: title and style are editable, and each copy button copies the
                // current edited text.
                OutlinedTextField(sunoTitle.value, { onTitleChanged(sunoTitle, it) }, Modifier.fillMaxWidth(), label = { Text("Song Title") })
                TextButton(onClick = { copyTitle(sunoTitle, context) }) { Text("Copy Title") }
                OutlinedTextField(sunoStyle.value, { onStyleChanged(sunoStyle, it) }, Modifier.fillMaxWidth(), label = { Text("Style of Music") })
                TextButton(onClick = { copyStyle(sunoStyle, context) }) { Text("Copy Style") }
                Button(onClick = { openSunoCreate(context) }) { Text("Open Suno Create") }
            }
            // Comparison tab: read-only fields side by side; their change handlers discard input.
            2 -> Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                OutlinedTextField(readSourceText(originalSource), ::ignoreText, Modifier.weight(1f), readOnly = true, label = { Text("Source") })
                OutlinedTextField(readLyrics(outputLyrics), ::ignoreSecondText, Modifier.weight(1f), readOnly = true, label = { Text("Result") })
            }
            // History is gated on the pro flag; saveHistory also refuses to add entries when not
            // pro.
            3 -> if (!isPro.value) {
                Text("🔒 History is available in PRO version only.", Modifier.padding(16.dp), color = Color(0xFFE08F22))
            } else {
                // Each entry's Load writes into the same result states the Generate path fills,
                // then jumps back to tab 0.
                historyList.value.forEach { HistoryEntry(it, outputLyrics, rawResult, originalSource, sunoTitle, sunoStyle, context, selectedTab) }
            }
            // Logs as appended by appendLog, one timestamped line per event, in a monospace font.
            4 -> Text(logs.value, fontFamily = FontFamily.Monospace, fontSize = 11.sp)
        }
    }
}

// Title of the top app bar, with a line that shows whether pro mode is active.
@Composable
private fun titleColumnContent(activeInputMode: MutableState<Boolean>) {
    Column {
        Text("Smart Lyric Transcreator", fontSize = 18.sp, fontWeight = FontWeight.Bold)
        // Both the subtitle text and its color follow the pro flag: gold "PRO MODE" when pro, gray
        // "Free Mode" otherwise.
        val s = if (isProMode(activeInputMode)) "⭐ PRO MODE" else "Free Mode (Limited 🔐)"

        Text(s, fontSize = 12.sp, color = if (isProMode(activeInputMode)) {
            Color(0xFFFFD700)
        } else Color.Gray)
    }
}

private fun isProMode(proMode: MutableState<Boolean>): Boolean {
    return proMode.value
}

private fun setUpgradeDialogOpen(upgradeDialogOpen: MutableState<Boolean>, value: Boolean) {
    upgradeDialogOpen.value = value
}

private fun setMenuOpen(menuOpen: MutableState<Boolean>, value: Boolean) {
    menuOpen.value = value
}

// Top app bar actions: an upgrade button while not in pro mode, and the overflow menu button.
@Composable
private fun RowScope.topBarActions(
    upgradeDialogOpen: MutableState<Boolean>,
    menuOpen: MutableState<Boolean>,
    proMode: MutableState<Boolean>
) {
                    // topAppBar passes the purchase-dialog flag as upgradeDialogOpen and the
                    // settings-dialog flag as menuOpen. The star button therefore opens the
                    // license dialog and appears only in free mode, while the overflow icon opens
                    // settings directly, with no menu in between.
                    if (!isProMode(proMode)) {
                        Button(
                            onClick = { setUpgradeDialogOpen(upgradeDialogOpen, true) },
                            modifier = Modifier.padding(end = 4.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFE08F22))
                        ) {
                            Icon(Icons.Default.Star, contentDescription = "Unlock Pro", modifier = Modifier.size(16.dp))
                            Spacer(modifier = Modifier.width(4.dp))
                            Text("Unlock Pro", fontSize = 12.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                    IconButton(onClick = { setMenuOpen(menuOpen, true) }) {
                        Icon(Icons.Default.MoreVert, contentDescription = "More Options")
                    }
}

/**
 * Matches the file name that App opens literally, so both screens read and write one preferences
 * file, each keeping its own history key: "history_data" in App, "saved_history" here.
 */
private const val PREFS_NAME = "transcreator_prefs"
/**
 * These keys are only read, as the initial slider values in TranscreatorAppScreen, defaulting to
 * 50 when absent.
 */
private const val KEY_STYLE_VALUE = "style_value"
private const val KEY_RHYME_VALUE = "rhyme_value"
private const val FREE_TRANSLATION_LIMIT = 500

/**
 * One history record of TranscreatorAppScreen; its three fields map, in order, to the three
 * "|||"-separated parts of one stored line.
 */
data class TranslationHistoryItem(
    val sourceInput: String,
    val targetInput: String,
    val targetLanguage: String
)

// Writes the list under "saved_history" in the form that TranscreatorAppScreen parses.
internal fun saveTranslationHistory(prefs: SharedPreferences, items: List<TranslationHistoryItem>) {
    /**
     * Rewrites the whole string each time. Items ("Hallo", "Hello", "English") and ("Ja", "Yes",
     * "English") become "Hallo|||Hello|||English\nJa|||Yes|||English"; an empty list stores "",
     * which the reader turns back into an empty list.
     */
    prefs.edit().putString("saved_history", items.joinToString("\n") { "${it.sourceInput}|||${it.targetInput}|||${it.targetLanguage}" }).apply()
}

/**
 * Standalone screen with its own state. Pro status comes from BillingManager, the Translate button
 * hands inputs and output states to TranscreatorEngine.executeTranscreation, and history is the
 * "|||" string kept under "saved_history".
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TranscreatorAppScreen() {
    val context = LocalContext.current
    val sourceInput = rememberSaveable { mutableStateOf("") }
    val targetInput = rememberSaveable { mutableStateOf("") }
    // Seeded from BillingManager's current value and refreshed by the setup callback below.
    val isPro = rememberSaveable { mutableStateOf(BillingManager.isPro) }   // Lokaler Cache
    
    LaunchedEffect(Unit) {
        // Runs once on entry; the callback re-reads BillingManager.isPro instead of receiving a
        // value, so the state mirrors whatever the manager holds when the callback fires.
        BillingManager.setupBillingClient(context) {
            isPro.value = BillingManager.isPro
        }
    }
    // Looked up on every recomposition, but only the rememberSaveable initializers below read it,
    // and they run just once.
    val prefsForInit = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    // Slider values restored from prefs, 50 when the key is absent; the slider handlers below
    // change only the state, not the stored value.
    val styleValue = rememberSaveable { mutableFloatStateOf(prefsForInit.getFloat(KEY_STYLE_VALUE, 50f)) }
    val rhymeValue = rememberSaveable { mutableFloatStateOf(prefsForInit.getFloat(KEY_RHYME_VALUE, 50f)) }
    val scope = rememberCoroutineScope()
    val prefs = remember { context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE) }

    // Speicher für die letzte gesendete Anfrage
    val lastRequest = rememberSaveable { mutableStateOf("") }
    // lastRequest and refreshToken are handed to executeTranscreation as state it may read or
    // update.
    val refreshToken = rememberSaveable { mutableStateOf(false) }

    // Shown in the Translator tab and copied from there; starts as "Ready to transcreate".
    val statusMessage = rememberSaveable {
        mutableStateOf("Ready to transcreate")
    }
    // This screen defaults to German as the source and English as the target.
    val sourceLanguage = rememberSaveable { mutableStateOf("German") }
    val targetLanguage = rememberSaveable { mutableStateOf("English") }
    val structureEnabled = rememberSaveable { mutableStateOf(true) }
    val lrcMode = rememberSaveable { mutableStateOf(false) }
    val romanizeEnabled = rememberSaveable { mutableStateOf(true) }
    val rawOutput = rememberSaveable { mutableStateOf("") }
    val hasResult = rememberSaveable { mutableStateOf(false) }
    val translatedOutput = rememberSaveable { mutableStateOf("") }
    val sourceLyrics = rememberSaveable { mutableStateOf("") }

    // Fields of the Compare tab; the History tab's Load button fills them.
    val historyInputA = rememberSaveable { mutableStateOf("") }
    val historyInputB = rememberSaveable { mutableStateOf("") }

    // Plain remember, so after a recreation the progress bar is hidden and Translate is enabled.
    val isLoading = remember { mutableStateOf(false) }
    val sourceLanguageExpanded = remember { mutableStateOf(false) }
    val targetLanguageExpanded = remember { mutableStateOf(false) }

    // Zwischenspeicher für den gefundenen Dateinamen
    val pickedFileName = rememberSaveable { mutableStateOf("") }
    // Kept as a String so rememberSaveable can store it; it is parsed back into a Uri and read
    // only when Translate is pressed, and an empty string sends null content.
    val pickedFileUri = rememberSaveable { mutableStateOf("") }

    // Datei-Picker
    val launcher = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        // On KitKat and later an OpenDocument launcher is registered; on older versions the
        // launcher is null and the upload button does nothing.
        rememberLauncherForActivityResult(
            contract = ActivityResultContracts.OpenDocument()
        ) { uri: Uri? ->
            if (uri != null) {
                // Dateinamen in den Compose-Zwischenspeicher lesen
                pickedFileName.value = TranscreatorEngine.getFileNameFromUri(context, uri)
                // The name and the Uri string are both set only for a non-null result, so a
                // cancelled pick keeps the previous file.
                pickedFileUri.value = uri.toString()
            }
        }
    } else {
        null
    }
    // History Persistence Logic
    val historyItems = remember { mutableStateOf<List<TranslationHistoryItem>>(emptyList()) }

    /**
     * Runs once while this composable stays in composition and fills the history from prefs.
     * Entries are separated by "\n" and fields by "|||". For example, "Hallo|||Hello|||English"
     * becomes TranslationHistoryItem("Hallo", "Hello", "English"). A line with fewer than three fields is
     * dropped, and fields past the third are ignored.
     */
    remember {
        val saved = prefs.getString("saved_history", "") ?: ""
        historyItems.value = if (saved.isEmpty()) emptyList() else saved.split("\n").mapNotNull {
            val parts = it.split("|||")
            if (parts.size >= 3) TranslationHistoryItem(parts[0], parts[1], parts[2]) else null
        }
    }

    // Tabs for Main Content
    val selectedTab = remember { mutableIntStateOf(0) }
    // Tab order must match the when branches below: 0 Translator, 1 Compare, 2 Analysis, 3
    // History, 4 Raw Output.
    val tabs = listOf("Translator", "Compare", "Analysis", "History", "Raw Output")

    Scaffold { innerPadding ->

        Column(
            modifier = Modifier
                .padding(innerPadding)
                .fillMaxSize()
                .padding(12.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Language Selectors
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Free mode offers FREE_LANGS on both sides; pro offers separate source and target
                // lists.
                val sourceLangs = if (isPro.value) TranscreatorEngine.SOURCE_LANGUAGES else TranscreatorEngine.FREE_LANGS
                val targetLangs = if (isPro.value) TranscreatorEngine.TARGET_LANGUAGES else TranscreatorEngine.FREE_LANGS

                ExposedDropdownMenuBox(
                    expanded = sourceLanguageExpanded.value,
                    onExpandedChange = { sourceLanguageExpanded.value = it },
                    modifier = Modifier.weight(1f)
                ) {
                    OutlinedTextField(
                        value = sourceLanguage.value,
                        onValueChange = {},
                        readOnly = true,
                        label = { Text("Source") },
                        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = sourceLanguageExpanded.value) },
                        modifier = Modifier.menuAnchor().fillMaxWidth()
                    )
                    ExposedDropdownMenu(
                        expanded = sourceLanguageExpanded.value,
                        onDismissRequest = { sourceLanguageExpanded.value = false }
                    ) {
                        // Each entry is shown as listed but stored with a trailing " (Pro)"
                        // removed, so an entry "X (Pro)" is stored as "X", and entries without
                        // that suffix are stored unchanged.
                        sourceLangs.forEach { lang ->
                            val displayName = lang.removeSuffix(" (Pro)")
                            DropdownMenuItem(
                                text = {
                                    Text(text = lang)
                                },
                                onClick = {
                                    sourceLanguage.value = displayName
                                    sourceLanguageExpanded.value = false
                                }
                            )
                        }
                    }
                }

                ExposedDropdownMenuBox(
                    expanded = targetLanguageExpanded.value,
                    onExpandedChange = { targetLanguageExpanded.value = it },
                    modifier = Modifier.weight(1f)
                ) {
                    OutlinedTextField(
                        value = targetLanguage.value,
                        onValueChange = {},
                        readOnly = true,
                        label = { Text("Target") },
                        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = targetLanguageExpanded.value) },
                        modifier = Modifier.menuAnchor().fillMaxWidth()
                    )
                    ExposedDropdownMenu(
                        expanded = targetLanguageExpanded.value,
                        onDismissRequest = { targetLanguageExpanded.value = false }
                    ) {
                        // Same suffix stripping as the source menu, so only the bare language name
                        // reaches executeTranscreation.
                        targetLangs.forEach { lang ->
                            val displayName = lang.removeSuffix(" (Pro)")
                            DropdownMenuItem(
                                text = {
                                    Text(text = lang)
                                },
                                onClick = {
                                    targetLanguage.value = displayName
                                    targetLanguageExpanded.value = false
                                }
                            )
                        }
                    }
                }
            }

            // Raw source text; only its current value, not the state, is passed to the engine.
            OutlinedTextField(
                value = sourceInput.value,
                onValueChange = { sourceInput.value = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(130.dp),
                label = { Text("Source Lyrics") },
                placeholder = { Text("Paste source text here...") }
            )

            // Live Syllable Counter
            val lastLineSyllables = remember(sourceInput.value) {
                // Keyed on the source text, so the count is computed again only when the text
                // changes, not on every recomposition.
                TranscreatorEngine.countSyllablesInText(sourceInput.value.lines().lastOrNull { it.isNotBlank() } ?: "")
            }
            Text(text = "🎵 Last line estimate: ~$lastLineSyllables Syllables", fontSize = 12.sp, color = Color(0xFF2CC985))

            // File picker block
            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
            ) {
                Column(
                    modifier = Modifier.padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // Free users get a gray button whose click does nothing; pro users open a
                    // picker limited to "text/plain" documents.
                    Button(
                        onClick = {
                            if (isPro.value) {
                                // The safe call covers the null launcher on versions before
                                // KitKat.
                                launcher?.launch(arrayOf("text/plain"))
                            }
                        },
                        colors = ButtonDefaults.buttonColors(
                            containerColor = if (isPro.value) Color(0xFF388E3C) else Color(0xFF757575)
                        )
                    ) {
                        Text(
                            if (isPro.value) "📂 Datei hochladen\n(Source Lyrics)" 
                            else "🔒 Datei hochladen\n(nur für PRO)",
                            textAlign = TextAlign.Center
                        )
                    }

                    // Transient Preview Text nur sichtbar, wenn eine Datei hochgeladen wurde
                    if (pickedFileName.value.isNotEmpty()) {
                        // Shown once a file has been picked; the name is saveable, so the line
                        // survives a recreation.
                        Text(
                            text = "📎 Datei geladen: ${pickedFileName.value}",
                            color = if (isPro.value) Color(0xFF4CAF50) else Color.Red,
                            fontSize = 11.sp
                        )
                    }
                }
            }

            // Manueller Override der Ziel-Lyrics
            OutlinedTextField(
                value = targetInput.value,
                onValueChange = { targetInput.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Override: Original Target Lyrics...") }
            )

            // Style Value
            Text(
                text = "Style: " + when {
                    // The bounds are strict: below 30 is Literal, above 70 is Poetic, and 30
                    // through 70 inclusive is Balanced, so exactly 30.0 shows Balanced.
                    styleValue.value < 30f -> "Literal"
                    styleValue.value > 70f -> "Poetic"
                    else -> "Balanced"
                },
                fontSize = 12.sp
            )
            // Disabled for free users, and the handler checks the pro flag again before writing.
            Slider(
                value = styleValue.value,
                onValueChange = { newValue ->
                    if (isPro.value) {
                        styleValue.value = newValue
                    }
                },
                enabled = isPro.value,
                valueRange = 0f..100f
            )

            // Rhyme Value
            Text(
                text = "Rhyme: " + when {
                    // Same strict bounds as the style label: below 30 Free Verse, above 70 Strict,
                    // 30 through 70 Natural.
                    rhymeValue.value < 30f -> "Free Verse"
                    rhymeValue.value > 70f -> "Strict"
                    else -> "Natural"
                },
                fontSize = 12.sp
            )
            Slider(
                value = rhymeValue.value,
                onValueChange = { newValue ->
                    if (isPro.value) {
                        rhymeValue.value = newValue
                    }
                },
                enabled = isPro.value,
                valueRange = 0f..100f
            )

            // PRO Options
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Structure can change only in pro mode, since it is both disabled and guarded
                    // in its handler.
                    Checkbox(
                        checked = structureEnabled.value,
                        onCheckedChange = { if (isPro.value) structureEnabled.value = it },
                        enabled = isPro.value
                    )
                    Text("Structure", fontSize = 12.sp)
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // LRC mode has no pro check and can be toggled by every user.
                    Checkbox(
                        checked = lrcMode.value,
                        onCheckedChange = { lrcMode.value = it }
                    )
                    Text("LRC Mode", fontSize = 12.sp)
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Romanize is gated like Structure; its saved state starts as true.
                    Checkbox(
                        checked = romanizeEnabled.value,
                        onCheckedChange = { if (isPro.value) romanizeEnabled.value = it },
                        enabled = isPro.value
                    )
                    Text("Romanize", fontSize = 12.sp)
                }
            }

            // The progress bar appears while isLoading is true; the engine receives that state and
            // the Translate button is disabled meanwhile.
            if (isLoading.value) {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            }

            // Translate Button
            Button(
                onClick = {
                    TranscreatorEngine.executeTranscreation(
                        context = context,
                        scope = scope,
                        isPro = isPro,
                        statusMessage = statusMessage,
                        lastRequest = lastRequest,
                        refreshToken = refreshToken,
                        sourceInput = sourceInput.value,
                        targetInput = targetInput.value,
                        sourceLanguage = sourceLanguage.value,
                        targetLanguage = targetLanguage.value,
                        styleValue = styleValue.value,
                        rhymeValue = rhymeValue.value,
                        structureEnabled = structureEnabled.value,
                        lrcMode = lrcMode.value,
                        romanizeEnabled = romanizeEnabled.value,
                        translatedOutput = translatedOutput,
                        sourceLyrics = sourceLyrics,
                        hasResult = hasResult,
                        historyItems = historyItems,
                        isLoading = isLoading,
                        prefs = prefs,
                        targetTranscreatedLyricsState = targetInput,
                        uploadedFileName = pickedFileName.value.ifEmpty { null },
                        uploadedFileContent = pickedFileUri.value.ifEmpty { null }?.let { context.contentResolver.openInputStream(Uri.parse(it))?.bufferedReader()?.use { r -> r.readText() } }
                    )
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !isLoading.value
            ) {
                Text(if (isLoading.value) "Processing..." else TranscreatorEngine.getSimulatedResult().transcreatedLyrics, textAlign = TextAlign.Center)
            }

            // Tabs write the selected index directly; only the when block below reads it.
            ScrollableTabRow(
                selectedTabIndex = selectedTab.intValue,
                edgePadding = 0.dp
            ) {
                tabs.forEachIndexed { index, title ->
                    Tab(
                        selected = selectedTab.intValue == index,
                        onClick = { selectedTab.intValue = index },
                        text = { Text(text = title, fontSize = 12.sp) }
                    )
                }
            }

            // Branches follow the tab order declared in tabs.
            when (selectedTab.intValue) {
                0 -> { // Translator Tab
                    // SelectionContainer lets the user select part of the status text, besides
                    // copying it all with the button.
                    SelectionContainer {
                        Text(
                            text = statusMessage.value,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    Button(
                        onClick = {
                            TranscreatorEngine.copyToClipboard(statusMessage.value, context)
                        }
                    ) {
                        Text("📋 Kopieren")
                    }
                }

                1 -> { // Compare Tab
                    // Both Compare fields are editable and filled by the History tab's Load.
                    OutlinedTextField(
                        value = historyInputA.value,
                        onValueChange = { historyInputA.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Original Source Lyrics") }
                    )
                    OutlinedTextField(
                        value = historyInputB.value,
                        onValueChange = { historyInputB.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Original Target Lyrics") }
                    )

                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Button(
                            onClick = {
                                TranscreatorEngine.copyToClipboard(historyInputA.value, context)
                            }
                        ) {
                            Text("📋 Kopieren")
                        }
                        Button(
                            onClick = {
                                TranscreatorEngine.copyToClipboard(historyInputB.value, context)
                            }
                        ) {
                            Text("📋 Kopieren")
                        }
                        Button(
                            onClick = {
                                TranscreatorEngine.copyToClipboard("", context)
                            }
                        ) {
                            Text("📋 Kopieren")
                        }
                    }
                }

                2 -> { // Analysis Tab
                    Text("Original Source Lyrics:", fontWeight = FontWeight.Bold, fontSize = 12.sp)
                    // Read-only views of the sourceLyrics and translatedOutput states that were
                    // handed to executeTranscreation; their change handlers ignore input.
                    OutlinedTextField(
                        value = sourceLyrics.value,
                        onValueChange = { },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(120.dp),
                        readOnly = true
                    )
                    Text("Translated Result:", fontWeight = FontWeight.Bold, fontSize = 12.sp)
                    OutlinedTextField(
                        value = translatedOutput.value,
                        onValueChange = { },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(140.dp),
                        readOnly = true
                    )
                }

                3 -> { // History Tab
                    // Three cases in order: locked for free users, a hint for an empty list, then
                    // one card per entry.
                    if (!isPro.value) {
                        Text("🔒 History is available in PRO version only.", modifier = Modifier.padding(16.dp), color = Color(0xFFE08F22))
                    } else if (historyItems.value.isEmpty()) {
                        Text("No history yet.", modifier = Modifier.padding(16.dp), color = Color.Gray)
                    } else {
                        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            historyItems.value.forEach { item ->
                                Card(
                                    modifier = Modifier.fillMaxWidth(),
                                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
                                ) {
                                    Column(modifier = Modifier.padding(8.dp)) {
                                        // Shows at most the first 50 characters of the source.
                                        Text(text = item.sourceInput.take(50), style = MaterialTheme.typography.bodySmall)
                                        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                                            // Load copies the entry into the Compare tab fields
                                            // but stays on the History tab.
                                            TextButton(
                                                onClick = {
                                                    historyInputA.value = item.sourceInput
                                                    historyInputB.value = item.targetInput
                                                }
                                            ) {
                                                Text("Load", fontSize = 11.sp)
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                4 -> { // Raw Output Tab
                    // Monospace and selectable; shows whatever rawOutput holds.
                    SelectionContainer {
                        Text(
                            text = rawOutput.value,
                            style = MaterialTheme.typography.bodyMedium,
                            fontFamily = FontFamily.Monospace
                        )
                    }
                }
            }
        }
    }
}

/**
 * Dialog listing the "|||"-based history with a delete button per entry. It works on the history
 * state and prefs supplied by the caller and closes through onDismiss.
 */
@Composable
fun HistoryDialogClosureWrapper(
    context: Context,
    targetLanguage: String,
    historyItems: MutableState<List<TranslationHistoryItem>>,
    prefs: SharedPreferences,
    onDismiss: () -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Translation History") },
        text = {
            if (historyItems.value.isEmpty()) {
                Text("No saved translations yet.")
            } else {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // forEachIndexed supplies the index that Delete removes.
                    historyItems.value.forEachIndexed { index, item ->
                        Card(
                            modifier = Modifier.fillMaxWidth(),
                            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
                        ) {
                            Column(modifier = Modifier.padding(8.dp)) {
                                // Each line shows at most 40 characters and always ends in "...",
                                // even for shorter text; maxLines keeps it to a single line.
                                Text("Source: ${item.sourceInput.take(40)}...", maxLines = 1)
                                Text("Target: ${item.targetInput.take(40)}...", maxLines = 1)
                                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                                    TextButton(onClick = {
                                        onDismiss()
                                    }) {
                                        Text("Load", fontSize = 11.sp)
                                    }
                                    // Delete edits a copy, then replaces the state and rewrites
                                    // prefs, so the list on screen and the stored string stay in
                                    // step. Deleting index 1 of [A, B, C] stores A and C.
                                    TextButton(onClick = {
                                        val newList = historyItems.value.toMutableList()
                                        newList.removeAt(index)
                                        historyItems.value = newList
                                        saveTranslationHistory(prefs, newList)
                                    }) {
                                        Text("Delete", fontSize = 11.sp, color = Color.Red)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        },
        confirmButton = {
            Button(onClick = onDismiss) {
                Text("Close")
            }
        }
    )
}

private fun onSourceMenuExpandedChange(sourceMenuExpandedOption: MutableState<Boolean>, newValue: Boolean) {
    sourceMenuExpandedOption.value = newValue
}

private fun onTargetMenuExpandedChange(targetMenuExpandedOption: MutableState<Boolean>, newValue: Boolean){
    targetMenuExpandedOption.value = newValue
}

/**
 * Plain setter used as the glossary field's change handler.
 */
fun onInputTextLabelValueChange(inputTextSetting: MutableState<String>, newValue: String) {
    inputTextSetting.value = newValue
}

// select input from source language
@Composable
@ExperimentalMaterial3Api
fun SourceLanguageDropdownBox(
    sourceMenuExpandedOption: MutableState<Boolean>,
    sourceLanguageSelectOption: MutableState<String>,
    languages: List<String>
){
    // Picker bound to the given language list; the chosen entry is stored exactly as listed, with
    // no suffix stripping, and the menu closes on each pick.
    return ExposedDropdownMenuBox(
        modifier = Modifier.fillMaxWidth().padding(24.dp),
        expanded = sourceMenuExpandedOption.value,
        onExpandedChange = { onSourceMenuExpandedChange(sourceMenuExpandedOption, it) }
    ) {
        OutlinedTextField(
            modifier = Modifier.menuAnchor(),
            readOnly = true,
            value = sourceLanguageSelectOption.value,
            // read-only field; the selection comes from the menu
            onValueChange = {},
            label = { Text("Source Language") },
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(
                expanded = sourceMenuExpandedOption.value
            ) }
        )
        ExposedDropdownMenu(
            expanded = sourceMenuExpandedOption.value,
            onDismissRequest = { sourceMenuExpandedOption.value=false }
        ) {
            languages.forEach { s ->
                DropdownMenuItem(
                    text = { Text(text = s) },
                    onClick = {
                        sourceLanguageSelectOption.value = s
                        sourceMenuExpandedOption.value = false
                    })
            }
        }
    }
}

// select output from target language
@Composable
@ExperimentalMaterial3Api
fun TargetLanguageDropdownBox(
    targetMenuExpandedOption: MutableState<Boolean>,
    targetLanguageSelectOption: MutableState<String>,
    languages: List<String>
){
    // Same behaviour as the source picker, writing the target state.
    return ExposedDropdownMenuBox(
        modifier = Modifier.fillMaxWidth().padding(24.dp),
        expanded = targetMenuExpandedOption.value,
        onExpandedChange = { onTargetMenuExpandedChange(targetMenuExpandedOption, it) }
    ) {
        OutlinedTextField(
            modifier = Modifier.menuAnchor(),
            readOnly = true,
            value = targetLanguageSelectOption.value,
            // read-only field; the selection comes from the menu
            onValueChange = {},
            label = { Text("Target Language") },
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(
                expanded = targetMenuExpandedOption.value
            ) }
        )
        ExposedDropdownMenu(
            expanded = targetMenuExpandedOption.value,
            onDismissRequest = { targetMenuExpandedOption.value=false }
        ) {
            languages.forEach { s ->
                DropdownMenuItem(
                    text = { Text(text = s) },
                    onClick = {
                        targetLanguageSelectOption.value = s
                        targetMenuExpandedOption.value = false
                    })
            }
        }
    }
}

// This excerpt of MainActivity.kt holds the lyric and result fields, the history card,
// the EULA and exit buttons, and small helpers that read or set screen state.
// Members used here but declared in other parts of the file:
// internal fun setEulaAccepted(state: MutableState<Boolean>, accepted: Boolean)
// internal fun setEulaDialogOpen(state: MutableState<Boolean>, open: Boolean)
// internal fun setDetailsVisible(state: MutableState<Boolean>, visible: Boolean)
// internal fun readLyrics(state: MutableState<String>): String
// internal fun readTitle(state: MutableState<String>): String
// internal fun readStyle(state: MutableState<String>): String
// internal fun readResult(state: MutableState<String>): String
// private fun copyToClipboard(context: Context, label: String, text: String)
// internal fun setLyrics(state: MutableState<String>, text: String)
// internal fun setFullResult(state: MutableState<String>, text: String)
// internal fun setSourceText(state: MutableState<String>, text: String)
// internal fun setTitle(state: MutableState<String>, text: String)
// internal fun setStyle(state: MutableState<String>, text: String)
// internal fun setSelectedIndex(state: MutableIntState, index: Int)

internal fun setEulaShown(s: MutableState<Boolean>, v: Boolean) { s.value = v }
internal fun setEulaAccepted(state: MutableState<Boolean>, accepted: Boolean) { state.value = accepted }
internal fun setEulaDialogOpen(state: MutableState<Boolean>, open: Boolean) { state.value = open }
internal fun setDetailsVisible(state: MutableState<Boolean>, visible: Boolean) { state.value = visible }
internal fun readLyrics(state: MutableState<String>): String = state.value
internal fun readTitle(state: MutableState<String>): String = state.value
internal fun readStyle(state: MutableState<String>): String = state.value
internal fun readResult(state: MutableState<String>): String = state.value
internal fun setLyrics(state: MutableState<String>, text: String) { state.value = text }
internal fun setFullResult(state: MutableState<String>, text: String) { state.value = text }
internal fun setTitle(state: MutableState<String>, text: String) { state.value = text }
internal fun setStyle(state: MutableState<String>, text: String) { state.value = text }

/**
 * Editable lyrics field; edits go straight back into the state, so Copy Lyrics and the Comparison
 * tab see the edited text.
 */
@Composable
internal fun LyricsField(st: MutableState<String>) {
    val value = readLyrics(st)
    // remember(st) keeps one change lambda per state object, so a different state passed in gets a
    // new lambda bound to it.
    val onValueChange: (String) -> Unit = remember(st) { { text: String -> setLyrics(st, text) } }
    OutlinedTextField(value, onValueChange, Modifier.fillMaxWidth().height(220.dp))
}

/**
 * copyToClipboard skips blank text, so an empty lyrics field copies nothing and shows no toast.
 */
internal fun copyLyrics(st: MutableState<String>, ctx: Context) {
    copyToClipboard(ctx, "Lyrics", readLyrics(st))
}

internal fun onTitleChanged(st: MutableState<String>, it: String) {
    setTitle(st, it)
}

internal fun onStyleChanged(st: MutableState<String>, it: String) {
    setStyle(st, it)
}

internal fun copyTitle(st: MutableState<String>, ctx: Context) {
    copyToClipboard(ctx, "Title", readTitle(st))
}

internal fun copyStyle(st: MutableState<String>, ctx: Context) {
    copyToClipboard(ctx, "Style", readStyle(st))
}

/**
 * Sends a VIEW intent for the create page, which the system hands to whatever app handles web
 * links.
 */
internal fun openSunoCreate(ctx: Context) {
    ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://suno.com/create")))
}

// Change handlers that discard the edited text.
internal fun ignoreText(str: String) {}
internal fun ignoreSecondText(str: String) {}

/**
 * One history card. st, res, src, ti and sty receive the output lyrics, full result, source, title
 * and style states in that order, matching the call in TranscreatorMainContent.
 */
@Composable
internal fun ColumnScope.HistoryEntry(item: HistoryItem, st: MutableState<String>, res: MutableState<String>, src: MutableState<String>, ti: MutableState<String>, sty: MutableState<String>, ctx: Context, tabStates: MutableIntState) {
    // Load splits the stored full result with separateTextContent and puts its first component,
    // joined with newlines, into the lyrics field, while the whole result goes to the preview
    // state.
    Column(Modifier.padding(10.dp)) {
        // Header such as "German ➔ English | <timestamp>", with the timestamp in saveHistory's
        // "yyyy-MM-dd HH:mm" form.
        Text("${item.sourceLang} ➔ ${item.targetLang} | ${item.timestamp}", fontWeight = FontWeight.Bold, fontSize = 12.sp)
        // At most 40 characters of the source, always followed by "...".
        Text("Source: ${item.sourceText.take(40)}...", color = Color.Gray, fontSize = 11.sp)
        // Loads the stored entry back into the editing fields and switches to the first tab.
        Button(onClick = {
            val separateText = TranscreatorEngine.separateTextContent(item.fullResult)
            setLyrics(st, separateText.component1().joinToString("\n"))
            setFullResult(res, item.fullResult)
            setSourceText(src, item.sourceText)
            setTitle(ti, item.sunoTitle)
            setStyle(sty, item.sunoStyle)
            setSelectedIndex(tabStates, 0)
            Toast.makeText(ctx, "Loaded into View", Toast.LENGTH_SHORT).show()
        }, Modifier.align(Alignment.End)) { Text("Load", fontSize = 11.sp) }
    }
}

/**
 * Full result preview in monospace on a 30 % black background, read from the rawResult state.
 */
@Composable
internal fun ResultPreview(st: MutableState<String>) {
    Text(readResult(st), Modifier.fillMaxWidth().background(Color.Black.copy(0.3f)).padding(8.dp), fontFamily = FontFamily.Monospace, fontSize = 11.sp)
}

internal fun doNothing() {}

/**
 * Accept button of the terms dialog; it updates the state, stores the flag, and then closes the
 * dialog.
 */
@Composable
internal fun EulaAcceptButton(acceptedState: MutableState<Boolean>, prefs: SharedPreferences, dialogState: MutableState<Boolean>) {
    // Keyed on all three inputs, so the click lambda is rebuilt only when one of them changes.
    val onClick = remember(acceptedState, prefs, dialogState) {
        {
            setEulaAccepted(acceptedState, true)
            val editor = prefs.edit()
            // Storing the flag stops the dialog from reappearing on the next launch, because App
            // seeds the dialog's visibility from it; apply writes asynchronously.
            editor.putBoolean("eula_accepted", true).apply()
            setEulaDialogOpen(dialogState, false)
        }
    }
    Button(onClick) { Text("Accept", fontSize = 10.sp) }
}

/**
 * Finishes the hosting activity when the context is a ComponentActivity; with any other context
 * the click has no effect.
 */
@Composable
internal fun ExitButton(ctx: Context) {
    val onClick: () -> Unit = {
        var activity = ctx
        val castActivity = activity as? ComponentActivity
        castActivity?.finish()
    }
    TextButton(onClick) { Text("Exit", fontSize = 10.sp) }
}

internal fun readSourceText(state: MutableState<String>): String {
    return state.value
}

private fun readSelectedLanguage(state: MutableState<String>): String {
    return state.value
}

private fun isEulaShown(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun isHistoryShown(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setHistoryShown(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun hideDetails(value: MutableState<Boolean>) {
    setDetailsVisible(value, false)
}

// Settings column of the transcreator screen: API key field, model dropdown and the
// fetch button that is only offered in PRO mode.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TranscreatorScreenContent(
    isPro: MutableState<Boolean>,
    context: Context,
    scope: CoroutineScope,
    apiKey: MutableState<String>,
    dropdownExpanded: MutableState<Boolean>,
    selectedModel: MutableState<String>,
    models: MutableState<List<String>>,
    isFetching: MutableState<Boolean>
) {
    // In App this receives the settings drafts as apiKey and selectedModel, so edits here stay
    // unsaved until Save.
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        OutlinedTextField(
            value = apiKey.value,
            onValueChange = { apiKey.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Gemini API Key") },
            placeholder = { Text("Paste your API key here") }
        )

        // Model choice can only be opened in PRO mode
        ExposedDropdownMenuBox(
            expanded = dropdownExpanded.value,
            onExpandedChange = { if (isPro.value) dropdownExpanded.value = it }
        ) {
            // Free mode shows a fixed locked label instead of the saved model and disables the
            // field; onExpandedChange above ignores taps unless pro.
            OutlinedTextField(
                value = if (isPro.value) selectedModel.value else "gemini-1.5-flash (Locked)",
                onValueChange = {},
                modifier = Modifier.fillMaxWidth().menuAnchor(),
                enabled = isPro.value,
                readOnly = true,
                label = { Text("Model") },
                trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = dropdownExpanded.value) }
            )
            // Items come from the shared model list; a pick writes only the draft model and closes
            // the menu.
            ExposedDropdownMenu(
                expanded = dropdownExpanded.value,
                onDismissRequest = { dropdownExpanded.value = false }
            ) {
                models.value.forEach { model ->
                    DropdownMenuItem(
                        text = { Text(model) },
                        onClick = {
                            selectedModel.value = model
                            dropdownExpanded.value = false
                        }
                    )
                }
            }
        }

        // The fetch button exists only in pro mode; free users see a lock note instead.
        if (isPro.value) {
            // isFetching is set before the coroutine starts, so the button turns disabled at once;
            // fetchAvailableModels gets the draft key, the model list, the selection and the flag.
            Button(
                onClick = {
                    if (apiKey.value.isBlank()) {
                        // A blank draft key stops here with a toast; no fetch starts and the flag
                        // stays false.
                        Toast.makeText(context, "Enter API key first", Toast.LENGTH_SHORT).show()
                        return@Button
                    }
                    isFetching.value = true
                    scope.launch { fetchAvailableModels(apiKey, context, models, selectedModel, isFetching) }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !isFetching.value
            ) {
                Icon(Icons.Default.Refresh, contentDescription = null)
                Spacer(Modifier.width(4.dp))
                Text(if (isFetching.value) "Fetching Models..." else "Fetch Available Models")
            }
        } else {
            Text("\uD83D\uDD12 Custom models unlocked in PRO mode", color = Color.Gray, fontSize = 11.sp)
        }
    }
}

/**
 * Commits the drafts: both are trimmed, so " key " is saved as "key", both prefs are written in
 * one apply, and then the dialog closes through saved, which App passes as the settings flag.
 */
@Composable
private fun SaveSettingsButton(apiKey: MutableState<String>, customModel: MutableState<String>, preferences: android.content.SharedPreferences, saved: MutableState<Boolean>, apiKeyDraft: MutableState<String>, customModelDraft: MutableState<String>) {
    Button(onClick = {
        apiKey.value = apiKeyDraft.value.trim()
        customModel.value = customModelDraft.value.trim()
        preferences.edit().putString("api_key", apiKey.value).putString("custom_model", customModel.value).apply()
        saved.value = false
    }) { Text("Save") }
}

/**
 * Purchase dialog body: the device id with a copy button, the license key field, and a status line
 * that appears only when the message is non-blank.
 */
@Composable
private fun HwidRow(currentHwid: String, context: Context, licenseKeyDraft: MutableState<String>, licenseStatus: MutableState<String>) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
        Text("Your HWID:", fontWeight = FontWeight.Bold)
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            Text(text = currentHwid, fontSize = 14.sp, fontWeight = FontWeight.Bold, color = androidx.compose.ui.graphics.Color(0xFF2CC985))
            // Copies the device id via copyToClipboard, which shows an "HWID Copied!" toast.
            IconButton(onClick = { copyToClipboard(context, "HWID", currentHwid) }) {
                Icon(Icons.Default.ContentCopy, contentDescription = "Copy HWID")
            }
        }
        OutlinedTextField(value = licenseKeyDraft.value, onValueChange = { licenseKeyDraft.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text("License Key") })
        if (licenseStatus.value.isNotBlank()) Text(licenseStatus.value, fontSize = 12.sp, color = Color.Yellow)
    }
}

/**
 * Runs verifyLicenseKey in a Main-dispatcher coroutine with the typed key, the stored-key state,
 * prefs, the pro flag, the dialog flag and the message state.
 */
@Composable
private fun ActivateLicenseButton(coroutineScope: CoroutineScope, context: Context, licenseKey: MutableState<String>, preferences: SharedPreferences, isPro: MutableState<Boolean>, showPurchaseDialog: MutableState<Boolean>, activationMessage: MutableState<String>, licenseInput: MutableState<String>) {
    Button(onClick = {
        coroutineScope.launch(Dispatchers.Main) {
            verifyLicenseKey(context, preferences, activationMessage, licenseInput, licenseKey, isPro, showPurchaseDialog)
        }
    }) { Text("Activate") }
}

/**
 * Clears the given flag; in App that flag is the purchase dialog's.
 */
@Composable
private fun DismissButton(showNotes: MutableState<Boolean>) {
    TextButton(onClick = { showNotes.value = false }) { Text("Dismiss") }
}

private fun closeDialog(showNotes: MutableState<Boolean>) {
    showNotes.value = false
}

private fun fieldValue(licenseKeyDraft: MutableState<String>): String {
    return licenseKeyDraft.value
}

private fun statusMessage(licenseStatus: MutableState<String>): String {
    return licenseStatus.value
}

private fun setApiKey(apiKey: MutableState<String>, value: String) {
    apiKey.value = value
}

private fun setOutputText(translatedText: MutableState<String>, value: String) {
    translatedText.value = value
}

private fun setCustomModel(customModel: MutableState<String>, value: String) {
    customModel.value = value
}

private fun setSourceText(sourceText: MutableState<String>, value: String) {
    sourceText.value = value
}

private fun setTargetLanguage(targetLanguage: MutableState<String>, value: String) {
    targetLanguage.value = value
}

private fun setImageUri(selectedImageUri: MutableState<Uri?>, uri: Uri?) {
    selectedImageUri.value = uri
}

private fun setErrorText(readableError: MutableState<String>, value: String) {
    readableError.value = value
}

private fun setProgressText(progress: MutableState<String>, value: String) {
    progress.value = value
}

private fun setResultText(resultText: MutableState<String>, value: String) {
    resultText.value = value
}

private fun setSliderValue(imageMaskAlpha: MutableFloatState, value: Float) {
    imageMaskAlpha.floatValue = value
}

private fun setFontSize(fontSizeSp: MutableFloatState, value: Float) {
    fontSizeSp.floatValue = value
}

private fun setInputText(inputTypedText: MutableState<String>, value: String) {
    inputTypedText.value = value
}

private fun setSearchQuery(searchQuery: MutableState<String>, value: String) {
    searchQuery.value = value
}

private fun setLanguageName(customLanguageInput: MutableState<String>, value: String) {
    customLanguageInput.value = value
}

private fun setModelName(customModelInput: MutableState<String>, value: String) {
    customModelInput.value = value
}

private fun setHistoryFilter(historyFilter: MutableState<String>, value: String) {
    historyFilter.value = value
}

private fun setSelectedItem(selectedHistoryItem: MutableState<String?>, value: String?) {
    selectedHistoryItem.value = value
}

private fun setHistoryItems(historyItems: MutableState<List<HistoryItem>>, value: List<HistoryItem>) {
    historyItems.value = value
}

private fun setSelectedIndex(listIndex: MutableIntState, value: Int) {
    listIndex.intValue = value
}

private fun setApiKeyDraft(apiKeyDraft: MutableState<String>, value: String) {
    apiKeyDraft.value = value
}

private fun setCustomModelDraft(customModelDraft: MutableState<String>, value: String) {
    customModelDraft.value = value
}

private fun setFieldValue(licenseKeyDraft: MutableState<String>, value: String) {
    licenseKeyDraft.value = value
}

private fun setStatusMessage(licenseStatus: MutableState<String>, value: String) {
    licenseStatus.value = value
}

// Named apart on the JVM from the modelList property's setter, which has the same signature.
@JvmName("setAvailableModelList")
private fun setModelList(availableModels: MutableState<List<String>>, value: List<String>) {
    availableModels.value = value
}

private fun newFlagState2() = mutableStateOf(false)
/**
 * flag, text, modelList, history and log are named views over MutableState.value; each reads and
 * writes that same property and differs only in receiver type and name.
 */
private var MutableState<Boolean>.flag: Boolean
    get() = value
    set(v) { value = v }
private fun newApiKeyState(p: SharedPreferences) = mutableStateOf(p.getString("api_key", "") ?: "")
private var MutableState<String>.text: String
    get() = value
    set(v) { value = v }

private fun newLicenseKeyState(p: SharedPreferences) = mutableStateOf(p.getString("license_key", "") ?: "")

private fun newModelState(p: SharedPreferences) = mutableStateOf(p.getString("custom_model", "gemini-1.5-flash") ?: "gemini-1.5-flash")
private var MutableState<List<String>>.modelList: List<String>
    get() = value
    set(v) { value = v }

private fun newEulaState(p: SharedPreferences) = mutableStateOf(p.getBoolean("eula_accepted", false))
private fun newInvertedFlagState(state: MutableState<Boolean>) = mutableStateOf(!(state.flag))
private fun newFlagState29() = mutableStateOf(false)
private fun newFlagState33() = mutableStateOf(false)
/**
 * Defaults of the main screen's language pickers; through rememberSaveable they apply only on
 * first composition.
 */
private fun newSourceLanguageState() = mutableStateOf("Sinhala")
private fun newTargetLanguageState() = mutableStateOf("English")
private fun newFlagState45() = mutableStateOf(false)
private fun newFlagState49() = mutableStateOf(false)
/**
 * Text shown until App's picker replaces it with a file name.
 */
private fun newAudioLabelState() = mutableStateOf("Audio Ref: None")
private val audioLauncher_Entry = { ctx: android.content.Context, uriState: MutableState<Uri?>, labelState: MutableState<String>, uri: Uri? -> 
        uriState.value = uri 
        if (uri != null) {
            var name = "Attached Audio"
            val cursor = ctx.contentResolver.query(uri, null, null, null, null)
            cursor?.use {
                val nameIndex = it.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)
                if (it.moveToFirst() && nameIndex >= 0) name = it.getString(nameIndex)
            }
            labelState.value = "🎵 $name"
        } else {
            labelState.value = "Audio Ref: None"
        }
    }
private fun newTextState63() = mutableStateOf("")
private fun newTextState67() = mutableStateOf("")
/**
 * Both sliders start at the middle of their 0–100 range.
 */
private fun newSliderStateA() = mutableFloatStateOf(50f)

private fun newSliderStateB() = mutableFloatStateOf(50f)
private fun newFlagState79() = mutableStateOf(false)
private fun newFlagState83() = mutableStateOf(false)
private fun newFlagState87() = mutableStateOf(false)
private fun newFlagState91() = mutableStateOf(false)
private fun newTextState95() = mutableStateOf("")
private fun newTextState99() = mutableStateOf("")
private fun newTextState103() = mutableStateOf("")
private fun newTextState107() = mutableStateOf("")
private fun newTextState111() = mutableStateOf("")
private fun newLogState() = mutableStateOf("Welcome to Smart Lyric Transcreator\n")
private var MutableState<List<HistoryItem>>.history: List<HistoryItem>
    get() = value
    set(v) { value = v }

private var MutableState<String>.log: String
    get() = value
    set(v) { value = v }

/**
 * Appends one line per call, so the log only grows. At 14:03:09, appendLog(s, "Done") adds
 * "[14:03:09] ℹ️ Done\n", and isError = true puts "❌ " in place of the info mark.
 */
internal fun appendLog(state: MutableState<String>, msg: String, isError: Boolean = false) {
    // A new SimpleDateFormat is built per call, using the device's default locale.
    val timeStamp = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date())
    val prefix = if (isError) "❌ " else "ℹ️ "
    state.log += "[$timeStamp] $prefix$msg\n"
}

/**
 * Sets the pro flag from an offline license check and logs the outcome.
 */
private fun verifyLicense(scope: kotlinx.coroutines.CoroutineScope, resultState: MutableState<Boolean>, context: android.content.Context, logState: MutableState<String>, key: String) {
    // A blank key clears the pro flag at once, without starting a coroutine.
    if (key.isBlank()) {
        resultState.flag = false
        return
    }
    scope.launch(Dispatchers.Main) {
        // The offline check returns a validity flag and a message; the message is logged as an
        // error when the key is invalid and as info when it is valid.
        val (isValid, msg) = OfflineLicenseManager.verifyLicenseOffline(context, key)
        resultState.flag = isValid
        appendLog(logState, msg, !isValid)
    }
}

/**
 * The label is used both as the clip label and in the toast; for example "Title" shows "Title
 * Copied!".
 */
internal fun copyToClipboard(context: Context, label: String, text: String) {
    // Blank or empty text is skipped entirely: nothing reaches the clipboard and no toast appears.
    if (text.isNotBlank()) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText(label, text))
        Toast.makeText(context, "$label Copied!", Toast.LENGTH_SHORT).show()
    }
}

/**
 * Adds one entry to App's history and stores it; does nothing for free users.
 */
internal fun saveHistory(p: SharedPreferences, isPro: MutableState<Boolean>, sourceLang: MutableState<String>, targetLang: MutableState<String>, historyState: MutableState<List<HistoryItem>>, sourceText: String, fullResult: String, sunoTitle: String, sunoStyle: String, model: String) {
    if (!isPro.flag) return
    // Timestamp in "yyyy-MM-dd HH:mm", the form HistoryEntry shows in its header.
    val time = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date())
    val newEntry = HistoryItem(time, sourceLang.text, targetLang.text, sourceText, fullResult, sunoTitle, sunoStyle, model)
    // Newest entry first, keeping at most 50 entries
    val updatedList = listOf(newEntry) + historyState.history.take(49)
    // Newest first: with 50 existing entries the new one is followed by the first 49, so the
    // oldest drops out and the list stays at 50.
    historyState.history = updatedList
    // Stored as JSON under "history_data", the key App parses on start.
    p.edit().putString("history_data", Gson().toJson(updatedList)).apply()
}

/**
 * title receives the pro flag; actions receive the purchase-dialog flag, the settings flag and the
 * pro flag, in topBarActions' parameter order.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun topAppBar(titleState: MutableState<Boolean>, firstActionState: MutableState<Boolean>, secondActionState: MutableState<Boolean>) = TopAppBar(
                title = { titleColumnContent(titleState) },
                actions = { topBarActions(firstActionState, secondActionState, titleState) }
            )

@Composable
fun ColumnScope.transcreatorAudioRow(
    launcher: ManagedActivityResultLauncher<String, Uri?>,
    audioLabelState: MutableState<String>,
    audioUriState: MutableState<Uri?>,
    proState: MutableState<Boolean>
) {
    Row(modifier = Modifier.fillMaxWidth().padding(8.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        // The label turns green while a Uri is held and stays gray otherwise.
        Text(audioLabelState.value, modifier = Modifier.weight(1f), color = if (audioUriState.value != null) Color(0xFF2CC985) else Color.Gray, fontSize = 12.sp)
        // The button is enabled only in pro mode, and its color and text change with that mode.
        Button(onClick = { launcher.launch("audio/*") }, enabled = proState.value, colors = ButtonDefaults.buttonColors(containerColor = if (proState.value) MaterialTheme.colorScheme.primary else Color.Gray)) { Icon(Icons.Default.AudioFile, contentDescription = null, modifier = Modifier.size(16.dp)); Spacer(Modifier.width(4.dp)); Text(if (proState.value) "Attach Audio" else "Audio (PRO)", fontSize = 11.sp) }
    }
}

fun transcreatorTextChange(textState: MutableState<String>, value: String) {
    textState.value = value
}

// Slider values can only be changed in PRO mode.
fun transcreatorProSliderChange(proState: MutableState<Boolean>, sliderState: MutableFloatState, value: Float) {
    if (proState.value) {
        sliderState.floatValue = value
    }
}

// Switch values guarded this way can only be changed in PRO mode.
fun transcreatorProSwitchChange(proState: MutableState<Boolean>, switchState: MutableState<Boolean>, value: Boolean) {
    if (proState.value) {
        switchState.value = value
    }
}

/**
 * Ungated switch handler, used for LRC.
 */
fun transcreatorSwitchChange(switchState: MutableState<Boolean>, value: Boolean) {
    switchState.value = value
}

/**
 * Shows "Transcreating..." while processing and the generate text otherwise.
 */
@Composable
fun RowScope.transcreatorGenerateLabel(processingState: MutableState<Boolean>) {
    Text(if (processingState.value) "Transcreating..." else "✨ Generate Lyrics")
}

/**
 * One Tab per title; a click writes that tab's index into the shared state.
 */
@Composable
fun transcreatorResultTabs(tabs: List<String>, selectedState: MutableIntState) {
    tabs.forEachIndexed { index, title ->
        Tab(
            selected = selectedState.intValue == index,
            onClick = { selectedState.intValue = index },
            text = { Text(title, fontSize = 12.sp) }
        )
    }
}

/**
 * Handles Generate: validates inputs, picks the model, then either restores a cached result
 * synchronously or starts the generation coroutine. In App, preferences is the cache file and
 * prefs is the main settings file.
 */
fun transcreatorGenerateClick(
    context: Context,
    preferences: SharedPreferences,
    scope: CoroutineScope,
    apiKeyState: MutableState<String>,
    showSettingsState: MutableState<Boolean>,
    lyricsState: MutableState<String>,
    proState: MutableState<Boolean>,
    modelState: MutableState<String>,
    sourceState: MutableState<String>,
    targetState: MutableState<String>,
    firstSliderState: MutableFloatState,
    secondSliderState: MutableFloatState,
    firstSwitchState: MutableState<Boolean>,
    secondSwitchState: MutableState<Boolean>,
    thirdSwitchState: MutableState<Boolean>,
    audioUriState: MutableState<Uri?>,
    logState: MutableState<String>,
    outputState: MutableState<String>,
    lyricsTextState: MutableState<String>,
    originalLyricsState: MutableState<String>,
    sunoTitleState: MutableState<String>,
    sunoStyleState: MutableState<String>,
    selectedTabState: MutableIntState,
    processingState: MutableState<Boolean>,
    glossaryState: MutableState<String>,
    prefs: SharedPreferences,
    historyState: MutableState<List<HistoryItem>>
) {
    // A missing API key opens the settings dialog after the toast, so the user lands where the key
    // is entered.
    if (apiKeyState.value.isBlank()) {
        Toast.makeText(context, "Please set Gemini API Key in Settings", Toast.LENGTH_LONG).show()
        showSettingsState.value = true
        return
    }
    // Blank or whitespace-only lyrics stop here; nothing is logged and nothing is cached.
    if (lyricsState.value.isBlank()) {
        Toast.makeText(context, "Enter lyrics first", Toast.LENGTH_SHORT).show()
        return
    }
    // Free mode always uses "gemini-1.5-flash", whatever the settings hold; pro mode uses the
    // selected model.
    val modelName = if (proState.value) modelState.value else "gemini-1.5-flash"
    // The key is built from the lyrics, both languages, both slider values, the model actually
    // used, the structure, LRC and romanize flags, and the glossary.
    val cacheKey = TranscreatorEngine.getCacheKey(lyricsState.value, sourceState.value, targetState.value, firstSliderState.floatValue, secondSliderState.floatValue, modelName, firstSwitchState.value, secondSwitchState.value, thirdSwitchState.value, glossaryState.value)
    // The key does not include the audio, so a cache hit is taken only when no audio is attached;
    // with audio, the coroutine path runs even for matching text and options.
    if (preferences.contains(cacheKey) && audioUriState.value == null) {
        appendLog(logState, "⚡ Loaded instantly from Local Cache!")
        val cached = preferences.getString(cacheKey, "") ?: ""
        // Gson matches the stored JSON to TranscreationResult fields by name, such as lyrics_text,
        // suno_title and suno_style.
        val result = Gson().fromJson(cached, TranscreationResult::class.java)
        // Only the first component of the split is shown as the lyrics; the full text goes to the
        // preview state just below.
        val (lines, _) = TranscreatorEngine.separateTextContent(result.lyrics_text)
        outputState.value = lines.joinToString("\n")
        // Fills the same states a fresh run does: separated lyrics, full result, original input,
        // title and style.
        lyricsTextState.value = result.lyrics_text; originalLyricsState.value = lyricsState.value; sunoTitleState.value = result.suno_title; sunoStyleState.value = result.suno_style
        // The cache path ends by showing the Lyrics tab; it never raises processing and adds no
        // history entry here.
        selectedTabState.intValue = 0
    } else {
        // processing is raised and the task logged before the coroutine starts, so the Generate
        // button is disabled on the next recomposition.
        processingState.value = true; appendLog(logState, "Starting Task: ${sourceState.value} -> ${targetState.value}")
        // Runs on the Main dispatcher; generateLyricsAndStore gets the cache file and key together
        // with every input and output state, the main prefs, the history state, the tab state and
        // the processing flag.
        scope.launch(Dispatchers.Main) { generateLyricsAndStore(context, modelName, apiKeyState, lyricsState, sourceState, targetState, proState, firstSliderState, secondSliderState, firstSwitchState, secondSwitchState, thirdSwitchState, glossaryState, audioUriState, preferences, cacheKey, outputState, lyricsTextState, originalLyricsState, sunoTitleState, sunoStyleState, prefs, historyState, logState, selectedTabState, processingState) }
    }
}
