package com.nordanor.transcreator

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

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

@Composable
internal fun LyricsField(st: MutableState<String>) {
    val value = readLyrics(st)
    // remember(st) keeps the same handler across recompositions while the state object is
    // unchanged; passing a different state object builds a new one.
    val onValueChange: (String) -> Unit = remember(st) { { text: String -> setLyrics(st, text) } }
    OutlinedTextField(value, onValueChange, Modifier.fillMaxWidth().height(220.dp))
}

internal fun copyLyrics(st: MutableState<String>, ctx: Context) {
    // Copies the lyrics as they stand when called, not any later edits.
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

internal fun openSunoCreate(ctx: Context) {
    // Needs an app that handles https VIEW intents; startActivity throws ActivityNotFoundException
    // when none is installed.
    ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://suno.com/create")))
}

// Change handlers that discard the edited text.
internal fun ignoreText(str: String) {}
internal fun ignoreSecondText(str: String) {}

@Composable
internal fun ColumnScope.HistoryEntry(item: HistoryItem, st: MutableState<String>, res: MutableState<String>, src: MutableState<String>, ti: MutableState<String>, sty: MutableState<String>, ctx: Context, tabStates: MutableIntState) {
    Column(Modifier.padding(10.dp)) {
        Text("${item.sourceLang} ➔ ${item.targetLang} | ${item.timestamp}", fontWeight = FontWeight.Bold, fontSize = 12.sp)
        // The ellipsis is always appended, even when the text has 40 characters or fewer; a
        // 10-character source shows as those 10 characters followed by "...".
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

@Composable
internal fun ResultPreview(st: MutableState<String>) {
    // Shows the whole result unwrapped in monospace over a 30% opaque black background.
    Text(readResult(st), Modifier.fillMaxWidth().background(Color.Black.copy(0.3f)).padding(8.dp), fontFamily = FontFamily.Monospace, fontSize = 11.sp)
}

internal fun doNothing() {}

@Composable
internal fun EulaAcceptButton(acceptedState: MutableState<Boolean>, prefs: SharedPreferences, dialogState: MutableState<Boolean>) {
    // Keyed on all three arguments, so a click always writes to the objects passed in the latest
    // composition.
    val onClick = remember(acceptedState, prefs, dialogState) {
        {
            // Order: the in-memory flag is set first, the flag is persisted, and the dialog closes
            // last.
            setEulaAccepted(acceptedState, true)
            val editor = prefs.edit()
            // apply() writes asynchronously and reports no result; the "eula_accepted" key keeps
            // acceptance across restarts.
            editor.putBoolean("eula_accepted", true).apply()
            setEulaDialogOpen(dialogState, false)
        }
    }
    Button(onClick) { Text("Accept", fontSize = 10.sp) }
}

@Composable
internal fun ExitButton(ctx: Context) {
    // If ctx is not a ComponentActivity, the cast gives null and the click does nothing.
    val onClick = {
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
