package com.nordanor.transcreator

import android.content.Context
import android.content.SharedPreferences
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AudioFile
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import android.net.Uri
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun ColumnScope.transcreatorAudioRow(
    launcher: ManagedActivityResultLauncher<String, Uri?>,
    audioLabelState: MutableState<String>,
    audioUriState: MutableState<Uri?>,
    proState: MutableState<Boolean>
) {
    Row(modifier = Modifier.fillMaxWidth().padding(8.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        // Green shows that an audio file is attached. Gray shows none.
        Text(audioLabelState.value, modifier = Modifier.weight(1f), color = if (audioUriState.value != null) Color(0xFF2CC985) else Color.Gray, fontSize = 12.sp)
        // The picker is limited to audio MIME types. The button is disabled outside PRO, so the
        // launcher only runs in PRO mode.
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

fun transcreatorSwitchChange(switchState: MutableState<Boolean>, value: Boolean) {
    switchState.value = value
}

@Composable
fun RowScope.transcreatorGenerateLabel(processingState: MutableState<Boolean>) {
    Text(if (processingState.value) "Transcreating..." else "✨ Generate Lyrics")
}

@Composable
fun transcreatorLanguageTab(tabs: List<String>, selectedState: MutableIntState) {
    tabs.forEachIndexed { index, title ->
        Tab(
            selected = selectedState.intValue == index,
            onClick = { selectedState.intValue = index },
            text = { Text(title, fontSize = 12.sp) }
        )
    }
}

/**
 * Validates input, then either fills the output from the local cache or starts the generation task
 * in the given scope. It returns at once in both cases.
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
    extraState: MutableState<*>,
    preferences1: SharedPreferences,
    historyState: MutableState<*>
) {
    // A missing key opens Settings and stops here. Nothing is cached or launched.
    if (apiKeyState.value.isBlank()) {
        Toast.makeText(context, "Please set Gemini API Key in Settings", Toast.LENGTH_LONG).show()
        showSettingsState.value = true
        return
    }
    if (lyricsState.value.isBlank()) {
        Toast.makeText(context, "Enter lyrics first", Toast.LENGTH_SHORT).show()
        return
    }
    // Outside PRO the model choice is ignored and a fixed model is used. The cache key is built
    // from this resolved name, so PRO and non-PRO results for the same text are kept apart.
    val modelName = if (proState.value) modelState.value else "gemini-1.5-flash"
    val cacheKey = TranscreatorEngine.getCacheKey(lyricsState.value, sourceState.value, targetState.value, firstSliderState.floatValue, secondSliderState.floatValue, modelName, firstSwitchState.value, secondSwitchState.value, thirdSwitchState.value)
    // The cache is used only when no audio is attached. The key has no audio part, so a request
    // with audio always goes to the task, even if the same text settings were cached.
    if (preferences.contains(cacheKey) && audioUriState.value == null) {
        transcreatorAppScreenAppendLog(logState, "⚡ Loaded instantly from Local Cache!")
        val cached = preferences.getString(cacheKey, "") ?: ""
        val result = Gson().fromJson(cached, TranscreationResult::class.java)
        // Only the lines part is shown as output. The full lyrics_text is still kept below for the
        // other views.
        val (lines, _) = TranscreatorEngine.separateTextContent(result.lyrics_text)
        outputState.value = lines.joinToString("\n")
        lyricsTextState.value = result.lyrics_text; originalLyricsState.value = lyricsState.value; sunoTitleState.value = result.suno_title; sunoStyleState.value = result.suno_style
        // Switches to the first tab so the cached result is visible.
        selectedTabState.intValue = 0
    } else {
        // The processing flag is set before the coroutine starts, so the Generate label changes at
        // once.
        processingState.value = true; transcreatorAppScreenAppendLog(logState, "Starting Task: ${sourceState.value} -> ${targetState.value}")
        scope.launch { transcreatorRunTask(context, modelName, apiKeyState, lyricsState, sourceState, targetState, proState, firstSliderState, secondSliderState, firstSwitchState, secondSwitchState, thirdSwitchState, extraState, audioUriState, preferences, cacheKey, outputState, lyricsTextState, originalLyricsState, sunoTitleState, sunoStyleState, preferences1, historyState, logState, selectedTabState, processingState) }
    }
}
