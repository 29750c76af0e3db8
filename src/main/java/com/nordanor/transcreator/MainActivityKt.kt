package com.nordanor.transcreator

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.widget.Toast
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import com.google.gson.Gson
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

private fun newFlagState2() = mutableStateOf(false)
private var MutableState<Boolean>.flag: Boolean
    get() = value
    set(v) { value = v }
/**
 * The "?: \"\"" keeps the state non-null even if a null string was stored.
 */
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
/**
 * Takes the inverse of the other flag once, at creation; later changes to that flag are not
 * followed.
 */
private fun newInvertedFlagState(state: MutableState<Boolean>) = mutableStateOf(!(state.flag))
private fun newFlagState29() = mutableStateOf(false)
private fun newFlagState33() = mutableStateOf(false)
private fun newSourceLanguageState() = mutableStateOf("Sinhala")
private fun newTargetLanguageState() = mutableStateOf("English")
private fun newFlagState45() = mutableStateOf(false)
private fun newFlagState49() = mutableStateOf(false)
private fun newAudioLabelState() = mutableStateOf("Audio Ref: None")
/**
 * The URI state is always overwritten, so a cancelled pick (null) clears any earlier attachment
 * and resets the label.
 */
private val audioLauncher_Entry = { ctx: android.content.Context, uriState: MutableState<Uri?>, labelState: MutableState<String>, uri: Uri? -> 
        uriState.value = uri 
        if (uri != null) {
            var name = "Attached Audio"
            val cursor = ctx.contentResolver.query(uri, null, null, null, null)
            cursor?.use {
                val nameIndex = it.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)
                // Falls back to "Attached Audio" when the query returns no cursor, no row, or no
                // display-name column.
                if (it.moveToFirst() && nameIndex >= 0) name = it.getString(nameIndex)
            }
            labelState.value = "🎵 $name"
        } else {
            labelState.value = "Audio Ref: None"
        }
    }
private fun newTextState63() = mutableStateOf("")
private fun newTextState67() = mutableStateOf("")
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
 * Produces lines like "[14:05:09] ℹ️ msg", or "❌" for errors, in local time.
 */
private fun append(state: MutableState<String>, msg: String, isError: Boolean = false) {
    val timeStamp = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date())
    val prefix = if (isError) "❌ " else "ℹ️ "
    state.log += "[$timeStamp] $prefix$msg\n"
}

private fun verifyLicense(scope: kotlinx.coroutines.CoroutineScope, resultState: MutableState<Boolean>, context: android.content.Context, logState: MutableState<String>, key: String) {
    // A blank key clears the flag right away, with no coroutine launched and no log line.
    if (key.isBlank()) {
        resultState.flag = false
        return
    }
    // The flag keeps its previous value until offline verification finishes; failures are logged
    // as errors.
    scope.launch {
        val (isValid, msg) = OfflineLicenseManager.verifyLicenseOffline(context, key)
        resultState.flag = isValid
        append(logState, msg, !isValid)
    }
}

private fun copyToClipboard(context: android.content.Context, label: String, text: String) {
    // Blank text is ignored, so nothing is copied and no toast appears.
    if (text.isNotBlank()) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText(label, text))
        Toast.makeText(context, "$label Copied!", Toast.LENGTH_SHORT).show()
    }
}

private fun saveHistory(p: SharedPreferences, isPro: MutableState<Boolean>, langA: MutableState<String>, langB: MutableState<String>, historyState: MutableState<List<HistoryItem>>, fOrig: String, fTrans: String, bOrig: String, bTrans: String, log: String) {
    // Saving is a no-op unless the pro flag is set, so neither the in-memory list nor stored
    // history changes otherwise.
    if (!isPro.flag) return
    val time = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date())
    val newEntry = HistoryItem(time, langA.text, langB.text, fOrig, fTrans, bOrig, bTrans, log)
    // Newest entry first, keeping at most 50 entries
    val updatedList = listOf(newEntry) + historyState.history.take(49)
    historyState.history = updatedList
    // The whole list is rewritten as JSON under "history_data" on each save; apply() writes
    // asynchronously, after the state is already updated.
    p.edit().putString("history_data", Gson().toJson(updatedList)).apply()
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun topAppBar(titleState: MutableState<Boolean>, firstActionState: MutableState<Boolean>, secondActionState: MutableState<Boolean>) = TopAppBar(
                title = { topBarTitle(titleState) },
                actions = { topBarActions(firstActionState, secondActionState, titleState) }
            )
