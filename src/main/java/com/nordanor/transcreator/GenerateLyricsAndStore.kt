/*
 * Runs one lyrics generation through TranscreatorEngine from the caller's Compose state and sends
 * the response to UI state, a preference cache and the history list. On success it stores the
 * display lyrics, the raw text, a source snapshot and the Suno fields, caches the response as JSON
 * under cacheKey, saves history and selects tab 0. On failure it logs the error and selects tab 4.
 * The processing flag is cleared last either way.
 */
package com.nordanor.transcreator

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.google.gson.Gson

suspend fun generateLyricsAndStore(
    context: Context,
    activeModel: String,
    apiKey: MutableState<String>,
    inputText: MutableState<String>,
    sourceLang: MutableState<String>,
    targetLang: MutableState<String>,
    isPro: MutableState<Boolean>,
    styleVal: MutableFloatState,
    rhymeVal: MutableFloatState,
    useStructure: MutableState<Boolean>,
    useLrc: MutableState<Boolean>,
    useRoman: MutableState<Boolean>,
    glossaryText: MutableState<String>,
    audioUri: MutableState<Uri?>,
    cachePrefs: SharedPreferences,
    cacheKey: String,
    outputLyrics: MutableState<String>,
    rawResultText: MutableState<String>,
    originalSourceCache: MutableState<String>,
    sunoTitle: MutableState<String>,
    sunoStyle: MutableState<String>,
    prefs: SharedPreferences,
    historyList: MutableState<List<HistoryItem>>,
    logs: MutableState<String>,
    selectedTabIndex: MutableIntState,
    isProcessing: MutableState<Boolean>
) {
    // Pro-only options fall back to defaults for free users
    val result = TranscreatorEngine.generateLyrics(
        context = context,
        apiKey = apiKey.value,
        lyrics = inputText.value,
        sourceLang = sourceLang.value,
        targetLang = targetLang.value,
        styleVal = if (isPro.value) styleVal.floatValue else 50f,
        rhymeVal = if (isPro.value) rhymeVal.floatValue else 50f,
        useStructure = if (isPro.value) useStructure.value else false,
        useLrc = useLrc.value,
        useRoman = if (isPro.value) useRoman.value else false,
        glossaryItems = glossaryText.value,
        modelName = activeModel,
        audioUri = if (isPro.value) audioUri.value else null
    )
    result.onSuccess { data ->
        outputLyrics.value = TranscreatorEngine.separateTextContent(data.lyrics_text).first.joinToString("\n")
        rawResultText.value = data.lyrics_text
        // Records the exact input that produced this output, alongside it.
        originalSourceCache.value = inputText.value
        sunoTitle.value = data.suno_title
        sunoStyle.value = data.suno_style
        // The whole response object is serialized, not just the fields copied above, and apply()
        // writes it asynchronously.
        cachePrefs.edit().putString(cacheKey, Gson().toJson(data)).apply()

        // History receives the raw lyrics_text rather than the cleaned outputLyrics text.
        saveHistory(prefs, isPro, sourceLang, targetLang, historyList, inputText.value, data.lyrics_text, data.suno_title, data.suno_style, activeModel)

        appendLog(logs, "Success! Tokens: ${data.tokenUsage}")
        selectedTabIndex.intValue = 0
    }
    result.onFailure { error ->
        appendLog(logs, "Error: ${error.localizedMessage}", true)
        selectedTabIndex.intValue = 4
    }
    isProcessing.value = false
}
