package com.nordanor.transcreator

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * Commits the draft fields into the live settings and persists them under "api_key" and
 * "custom_model".
 */
@Composable
private fun SaveSettingsButton(apiKey: MutableState<String>, customModel: MutableState<String>, preferences: android.content.SharedPreferences, saved: MutableState<Boolean>, apiKeyDraft: MutableState<String>, customModelDraft: MutableState<String>) {
    // Drafts are trimmed before being committed, so whitespace picked up while pasting never
    // reaches the stored key or model. The committed state is set first so preferences receive the
    // same trimmed values. apply() writes asynchronously, and both keys go in one edit.
    Button(onClick = {
        apiKey.value = apiKeyDraft.value.trim()
        customModel.value = customModelDraft.value.trim()
        preferences.edit().putString("api_key", apiKey.value).putString("custom_model", customModel.value).apply()
        saved.value = false
    }) { Text("Save") }
}

@Composable
private fun HwidRow(currentHwid: String, context: Context, licenseKeyDraft: MutableState<String>, licenseStatus: MutableState<String>) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
        Text("Your HWID:", fontWeight = FontWeight.Bold)
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            Text(text = currentHwid, fontSize = 14.sp, fontWeight = FontWeight.Bold, color = androidx.compose.ui.graphics.Color(0xFF2CC985))
            // The exact HWID string shown above is copied, under the clip label "HWID".
            IconButton(onClick = { copyToClipboard(context, "HWID", currentHwid) }) {
                Icon(Icons.Default.ContentCopy, contentDescription = "Copy HWID")
            }
        }
        // This edits only the draft. Nothing here validates or stores the license key.
        OutlinedTextField(value = licenseKeyDraft.value, onValueChange = { licenseKeyDraft.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text("License Key") })
        // A blank or whitespace-only status is not shown, so the field sits directly under the key
        // input until a message is set.
        if (licenseStatus.value.isNotBlank()) Text(licenseStatus.value, fontSize = 12.sp, color = Color.Yellow)
    }
}

@Composable
private fun TranslateButton(coroutineScope: kotlinx.coroutines.CoroutineScope, context: Context, sourceText: MutableState<String>, preferences: android.content.SharedPreferences, translatedText: MutableState<String>, readableError: MutableState<String>, isTranslating: MutableState<Boolean>, progress: MutableState<String>) {
    Button(onClick = {
        coroutineScope.launch {
            translate(context, preferences, sourceText, translatedText, readableError, isTranslating, progress)
        }
    }) { Text("Translate") }
}

@Composable
private fun DismissButton(showNotes: MutableState<Boolean>) {
    TextButton(onClick = { showNotes.value = false }) { Text("Dismiss") }
}

/**
 * Same effect as tapping Dismiss: it only hides the notes and keeps no other state.
 */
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

/**
 * Passing null clears the selected image.
 */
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

/**
 * floatValue writes the primitive directly, avoiding boxing on frequent slider updates.
 */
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

/**
 * Null means no history item is selected.
 */
private fun setSelectedItem(selectedHistoryItem: MutableState<String?>, value: String?) {
    selectedHistoryItem.value = value
}

private fun setHistoryItems(historyItems: MutableState<List<HistoryItem>>, value: List<HistoryItem>) {
    historyItems.value = value
}

/**
 * intValue keeps the index unboxed, as floatValue does for the float states.
 */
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

private fun setModelList(availableModels: MutableState<List<String>>, value: List<String>) {
    availableModels.value = value
}
