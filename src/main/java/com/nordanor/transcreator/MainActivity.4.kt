package com.nordanor.transcreator

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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

/**
 * Hosts the Compose screen inside the Material theme, on a full-size surface using the background
 * color.
 */
class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background
                ) {
                    TranscreatorAppScreen()
                }
            }
        }
    }
}

/**
 * The screen and the engine share this prefs file through the same name, so renaming it loses the
 * stored slider values and history.
 */
private const val PREFS_NAME = "transcreator_prefs"
private const val KEY_STYLE_VALUE = "style_value"
private const val KEY_RHYME_VALUE = "rhyme_value"
private const val FREE_TRANSLATION_LIMIT = 500

/**
 * The saved history keeps these three fields in this order, joined by "|||", with one item per
 * line. The parser in TranscreatorAppScreen relies on that order.
 */
data class HistoryItem(
    val sourceInput: String,
    val targetInput: String,
    val targetLanguage: String
)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TranscreatorAppScreen() {
    val context = LocalContext.current
    val sourceInput = rememberSaveable { mutableStateOf("") }
    val targetInput = rememberSaveable { mutableStateOf("") }
    /**
     * Starts from the current BillingManager flag so the gated controls draw right away. It is
     * saved across recreation, and the billing setup callback below overwrites it.
     */
    val isPro = rememberSaveable { mutableStateOf(BillingManager.isPro) }   // Lokaler Cache
    
    /**
     * The Unit key makes this run once each time the screen enters composition. The callback
     * copies the billing flag into isPro, which recomposes every gated control.
     */
    LaunchedEffect(Unit) {
        BillingManager.setupBillingClient(context) {
            isPro.value = BillingManager.isPro
        }
    }
    /**
     * This is read on every recomposition, but only the rememberSaveable initializers below use
     * it. After the first composition its result has no effect.
     */
    val prefsForInit = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * rememberSaveable means the stored prefs value is read only on first composition. After a
     * restore the saved state wins. When nothing is stored, 50 is used, which shows as "Balanced"
     * and "Natural".
     */
    val styleValue = rememberSaveable { mutableFloatStateOf(prefsForInit.getFloat(KEY_STYLE_VALUE, 50f)) }
    val rhymeValue = rememberSaveable { mutableFloatStateOf(prefsForInit.getFloat(KEY_RHYME_VALUE, 50f)) }
    val scope = rememberCoroutineScope()
    val prefs = remember { context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE) }

    // Speicher für die letzte gesendete Anfrage
    val lastRequest = rememberSaveable { mutableStateOf("") }
    val refreshToken = rememberSaveable { mutableStateOf(false) }

    val statusMessage = rememberSaveable {
        mutableStateOf("Ready to transcreate")
    }
    /**
     * The default pair is German to English, and both names are in the lists shown to free users.
     */
    val sourceLanguage = rememberSaveable { mutableStateOf("German") }
    val targetLanguage = rememberSaveable { mutableStateOf("English") }
    val structureEnabled = rememberSaveable { mutableStateOf(true) }
    val lrcMode = rememberSaveable { mutableStateOf(false) }
    val romanizeEnabled = rememberSaveable { mutableStateOf(true) }
    val rawOutput = rememberSaveable { mutableStateOf("") }
    val hasResult = rememberSaveable { mutableStateOf(false) }
    val translatedOutput = rememberSaveable { mutableStateOf("") }
    val sourceLyrics = rememberSaveable { mutableStateOf("") }

    val historyInputA = rememberSaveable { mutableStateOf("") }
    val historyInputB = rememberSaveable { mutableStateOf("") }

    /**
     * These use plain remember, so a running job's progress flag and any open menu reset to false
     * when the activity is recreated.
     */
    val isLoading = remember { mutableStateOf(false) }
    val sourceLanguageExpanded = remember { mutableStateOf(false) }
    val targetLanguageExpanded = remember { mutableStateOf(false) }

    // Zwischenspeicher für den gefundenen Dateinamen
    val pickedFileName = rememberSaveable { mutableStateOf("") }
    val pickedFileUri = rememberSaveable { mutableStateOf("") }

    // Datei-Picker
    val launcher = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        rememberLauncherForActivityResult(
            contract = ActivityResultContracts.OpenDocument()
        ) { uri: Uri? ->
            if (uri != null) {
                // Dateinamen in den Compose-Zwischenspeicher lesen
                pickedFileName.value = TranscreatorEngine.getFileNameFromUri(context, uri)
                // The URI is kept as a String because rememberSaveable must put the value into a
                // Bundle.
                pickedFileUri.value = uri.toString()
            }
        }
    } else {
        null
    }
    // History Persistence Logic
    val historyItems = remember { mutableStateOf<List<HistoryItem>>(emptyList()) }

    /**
     * Runs once while this composable stays in composition and fills the history from prefs.
     * Entries are separated by "\n" and fields by "|||". For example, "Hallo|||Hello|||English"
     * becomes HistoryItem("Hallo", "Hello", "English"). A line with fewer than three fields is
     * dropped, and fields past the third are ignored.
     */
    remember {
        val saved = prefs.getString("saved_history", "") ?: ""
        historyItems.value = if (saved.isEmpty()) emptyList() else saved.split("\n").mapNotNull {
            val parts = it.split("|||")
            if (parts.size >= 3) HistoryItem(parts[0], parts[1], parts[2]) else null
        }
    }

    // Tabs for Main Content
    val selectedTab = remember { mutableIntStateOf(0) }
    /**
     * The order here must match the indices in the when below: 0 Translator, 1 Compare, 2
     * Analysis, 3 History, 4 Raw Output.
     */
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
                // Free users get only FREE_LANGS in both menus. A selection that is already saved
                // is kept even if it is not in the current list.
                val sourceLangs = if (isPro.value) TranscreatorEngine.SOURCE_LANGUAGES else TranscreatorEngine.FREE_LANGS
                val targetLangs = if (isPro.value) TranscreatorEngine.TARGET_LANGUAGES else TranscreatorEngine.FREE_LANGS

                // The field is read-only and ignores edits, so picking from the menu is the only
                // way to change the language.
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
                        // Menu entries show the " (Pro)" tag, but the stored language has it
                        // removed. The engine therefore always receives the bare name.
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
                // Counts only the last non-blank line, and it is recomputed only when the source
                // text changes. Empty or all-blank input counts an empty string.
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
                    Button(
                        onClick = {
                            if (isPro.value) {
                                // Free users get no picker, and the launch is skipped when the
                                // launcher is null.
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
                    // Under 30 shows Literal and over 70 shows Poetic. 30 through 70 inclusive,
                    // including the default 50, shows Balanced.
                    styleValue.value < 30f -> "Literal"
                    styleValue.value > 70f -> "Poetic"
                    else -> "Balanced"
                },
                fontSize = 12.sp
            )
            // Free users see the slider disabled. The callback also ignores changes, so the value
            // stays at what was loaded.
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
                    // Uses the same bands as Style: under 30, over 70, otherwise Natural.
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
                    // Structure and Romanize are gated both by enabled and inside the callback, so
                    // free users keep their loaded values.
                    Checkbox(
                        checked = structureEnabled.value,
                        onCheckedChange = { if (isPro.value) structureEnabled.value = it },
                        enabled = isPro.value
                    )
                    Text("Structure", fontSize = 12.sp)
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // LRC Mode is the only option here that is not gated on isPro.
                    Checkbox(
                        checked = lrcMode.value,
                        onCheckedChange = { lrcMode.value = it }
                    )
                    Text("LRC Mode", fontSize = 12.sp)
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(
                        checked = romanizeEnabled.value,
                        onCheckedChange = { if (isPro.value) romanizeEnabled.value = it },
                        enabled = isPro.value
                    )
                    Text("Romanize", fontSize = 12.sp)
                }
            }

            // The engine flips isLoading. It drives both this bar and the translate button's
            // enabled flag, so a second run cannot start while one is in progress.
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
                        uploadedFileContent = null
                    )
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !isLoading.value
            ) {
                // While idle, the label comes from the engine's simulated result on every
                // recomposition. targetInput is also handed to the engine as state, so a run can
                // overwrite the override field.
                Text(if (isLoading.value) "Processing..." else TranscreatorEngine.getSimulatedResult().transcreatedLyrics, textAlign = TextAlign.Center)
            }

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

            // Each branch index refers to a position in tabs. Reordering that list without
            // changing these numbers shows the wrong content.
            when (selectedTab.intValue) {
                0 -> { // Translator Tab
                    // Selection lets the user copy part of the status text by hand, while the
                    // button copies all of it.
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
                    // Both fields are read-only views of states that only the engine writes.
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
                    // Free users see only the lock text, even though the history is still loaded
                    // from prefs.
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
                                        // The preview is cut to the first 50 characters.
                                        Text(text = item.sourceInput.take(50), style = MaterialTheme.typography.bodySmall)
                                        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                                            // Load fills the Compare tab inputs but leaves the
                                            // selected tab unchanged.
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
 * A dialog that lists history items with Load and Delete actions. It works on the shared
 * historyItems state that is passed in.
 */
@Composable
fun HistoryDialogClosureWrapper(
    context: Context,
    targetLanguage: String,
    historyItems: MutableState<List<HistoryItem>>,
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
                    historyItems.value.forEachIndexed { index, item ->
                        Card(
                            modifier = Modifier.fillMaxWidth(),
                            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
                        ) {
                            Column(modifier = Modifier.padding(8.dp)) {
                                // Cut to 40 characters, with "..." always added, even when the
                                // text is shorter.
                                Text("Source: ${item.sourceInput.take(40)}...", maxLines = 1)
                                Text("Target: ${item.targetInput.take(40)}...", maxLines = 1)
                                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                                    // Load here only closes the dialog.
                                    TextButton(onClick = {
                                        onDismiss()
                                    }) {
                                        Text("Load", fontSize = 11.sp)
                                    }
                                    // A new list is built and assigned because changing the old
                                    // list in place would not notify the state, so nothing would
                                    // recompose. The index is the item's current position in
                                    // historyItems.
                                    TextButton(onClick = {
                                        val newList = historyItems.value.toMutableList()
                                        newList.removeAt(index)
                                        historyItems.value = newList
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
