package com.nordanor.transcreator

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

@Composable
fun TranscreatorAppScreen() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Settings, keys and history live in this file. Cached data goes to the separate cachePrefs
    // file.
    val prefs = remember { context.getSharedPreferences("transcreator_prefs", Context.MODE_PRIVATE) }
    val cachePrefs = remember { context.getSharedPreferences("transcreator_cache", Context.MODE_PRIVATE) }

    val isPro = rememberSaveable { mutableStateOf(false) }

    // getString is nullable by signature even with a default, hence the extra elvis.
    val apiKey = rememberSaveable { mutableStateOf(prefs.getString("api_key", "") ?: "") }
    val licenseKey = rememberSaveable { mutableStateOf(prefs.getString("license_key", "") ?: "") }
    // The default model string appears twice and must stay identical in both places.
    val selectedLrcModel = rememberSaveable { mutableStateOf(prefs.getString("selected_lrc_model", "models/gemini-flash-latest") ?: "models/gemini-flash-latest") }

    // Model state
    val availableModels = remember { mutableStateOf(TranscreatorEngine.DEFAULT_MODELS) }

    val termsAccepted = rememberSaveable { mutableStateOf(prefs.getBoolean("terms_accepted", false)) }
    // Seeded from the stored acceptance, so the terms dialog appears on every launch until
    // acceptance has been saved to prefs.
    val showTermsDialog = rememberSaveable { mutableStateOf(!termsAccepted.value) }

    val showSettingsDialog = rememberSaveable { mutableStateOf(false) }
    val showPurchaseDialog = rememberSaveable { mutableStateOf(false) }

    // Generation parameters
    val customLyrics = rememberSaveable { mutableStateOf("") }
    val sunoStyle = rememberSaveable { mutableStateOf("") }
    val sunoExclude = rememberSaveable { mutableStateOf("") }
    val sunoAdvancedMode = rememberSaveable { mutableStateOf(false) }

    // Held with remember rather than rememberSaveable, so it is cleared on recreation while
    // selectedFileName keeps its value.
    val audioUri = remember { mutableStateOf<Uri?>(null) }
    val selectedFileName = rememberSaveable { mutableStateOf<String?>(null) }
    val audioPicker = rememberLauncherForActivityResult(contract = ActivityResultContracts.GetContent()) { uri ->
        uri?.let {
            audioUri.value = it
            // Stays as this fallback when the cursor is null, has no rows, or lacks a DISPLAY_NAME
            // column.
            var fileName = "Unknown File"
            val cursor = context.contentResolver.query(it, null, null, null, null)
            cursor?.use { c ->
                if (c.moveToFirst()) {
                    val nameIndex = c.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)
                    if (nameIndex != -1) {
                        fileName = c.getString(nameIndex)
                    }
                }
            }
            selectedFileName.value = fileName
        }
    }

    val sunoTags = rememberSaveable { mutableStateOf("") }
    val sunoSpecificTitle = rememberSaveable { mutableStateOf("") }

    // Settings State
    val profileBpm = rememberSaveable { mutableFloatStateOf(120f) }
    val playbackProgress = rememberSaveable { mutableFloatStateOf(0f) }

    val profileRanges = rememberSaveable { mutableStateOf("[31, 47, 63, 79]") }
    val useGemini = rememberSaveable { mutableStateOf(true) }
    val translateLyrics = rememberSaveable { mutableStateOf(true) }
    val selectedMtMode = rememberSaveable { mutableStateOf("Gemini (High Quality)") }
    val selectedInputLang = rememberSaveable { mutableStateOf("English") }
    val selectedOutputLang = rememberSaveable { mutableStateOf("Hindi") }
    val isRecording = rememberSaveable { mutableStateOf(false) }
    val flaskStatus = rememberSaveable { mutableStateOf("") }
    val showAboutDialog = rememberSaveable { mutableStateOf(false) }
    val logs = rememberSaveable { mutableStateOf("") }

    // History State
    val historyList = remember {
        // An absent key reads as "[]". If Gson returns null, the list falls back to empty.
        val json = prefs.getString("history_data", "[]") ?: "[]"
        val type = object : TypeToken<List<HistoryItem>>() {}.type
        val list: List<HistoryItem> = Gson().fromJson(json, type) ?: emptyList()
        mutableStateOf(list)
    }
    val selectedHistoryTab = remember { mutableIntStateOf(0) }
    // The order here fixes the index stored in selectedHistoryTab; 0 is "Lyrics".
    val tabs = listOf("Lyrics", "Suno AI", "Comparison", "History", "Logs")

    // Auto-verify license on launch
    LaunchedEffect(Unit) {
        if (licenseKey.value.isNotBlank()) {
            verifyLicense(scope, isPro, context, logs, licenseKey.value)
        }
    }

    Scaffold(
        topBar = { TranscreatorTopBar(isPro, showPurchaseDialog, showSettingsDialog) }
    ) { padding ->
        TranscreatorMainContent(
            sunoTags,
            sunoSpecificTitle,
            isPro,
            profileBpm,
            playbackProgress,
            apiKey,
            context,
            showSettingsDialog,
            selectedLrcModel,
            customLyrics,
            sunoStyle,
            profileRanges,
            useGemini,
            translateLyrics,
            cachePrefs,
            logs,
            selectedInputLang,
            selectedOutputLang,
            isRecording,
            flaskStatus,
            showAboutDialog,
            selectedMtMode,
            scope,
            prefs,
            sunoExclude,
            sunoAdvancedMode,
            audioPicker,
            selectedFileName,
            audioUri,
            selectedHistoryTab,
            historyList,
            tabs,
            padding
        )
    }

    if (showTermsDialog.value) {
        // onDismissRequest does nothing, so back presses and outside taps cannot close this
        // dialog; it closes only through the accept or decline buttons.
        AlertDialog(
            onDismissRequest = {},
            confirmButton = { TermsAcceptButton(termsAccepted, prefs, showTermsDialog) },
            dismissButton = { TermsDeclineButton(context) },
            title = { Text("Terms & Conditions") },
            text = { TermsText() }
        )
    }

    if (showSettingsDialog.value) {
        // Edited copies, written back only when the dialog is confirmed
        val tempApiKey = remember { mutableStateOf(apiKey.value) }
        val tempModel = remember { mutableStateOf(selectedLrcModel.value) }
        val modelMenuExpanded = remember { mutableStateOf(false) }
        val isFetchingModels = remember { mutableStateOf(false) }

        AlertDialog(
            onDismissRequest = { showSettingsDialog.value = false },
            confirmButton = { SettingsSaveButton(apiKey, selectedLrcModel, prefs, showSettingsDialog, tempApiKey, tempModel) },
            title = { SettingsDialogTitle() },
            text = { SettingsDialogContent(isPro, context, scope, tempApiKey, isFetchingModels, tempModel, availableModels, modelMenuExpanded) }
        )
    }

    if (showPurchaseDialog.value) {
        // Computed once per opening of the purchase dialog.
        val hwid = remember { OfflineLicenseManager.getHwid(context) }
        // Starts empty on each opening, because this state leaves composition when the dialog
        // closes.
        val licenseInput = remember { mutableStateOf("") }
        val activationMessage = remember { mutableStateOf("") }

        AlertDialog(
            onDismissRequest = { showPurchaseDialog.value = false },
            confirmButton = { ActivateLicenseButton(scope, context, licenseKey, prefs, isPro, showPurchaseDialog, activationMessage, licenseInput) },
            dismissButton = { PurchaseDismissButton(showPurchaseDialog) },
            title = { Text("Buy License") },
            text = { PurchaseDialogContent(hwid, context, licenseInput, activationMessage) }
        )
    }
}
