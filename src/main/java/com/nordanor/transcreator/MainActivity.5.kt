package com.nordanor.transcreator

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The dropdown box calls this with the new expanded flag when the anchor is tapped. Writing the
 * caller's state recomposes the box so the menu opens or closes.
 */
private fun onSourceMenuExpandedChange(sourceMenuExpandedOption: MutableState<Boolean>, newValue: Boolean) {
    sourceMenuExpandedOption.value = newValue
}

private fun onTargetMenuExpandedChange(targetMenuExpandedOption: MutableState<Boolean>, newValue: Boolean){
    targetMenuExpandedOption.value = newValue
}

/**
 * Stores typed text in caller-owned state, so any field reading it recomposes with the new value.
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
    // Both states are owned by the caller, so the chosen language outlives this composable and can
    // be read elsewhere.
    return ExposedDropdownMenuBox(
        modifier = Modifier.fillMaxWidth().padding(24.dp),
        expanded = sourceMenuExpandedOption.value,
        onExpandedChange = { onSourceMenuExpandedChange(sourceMenuExpandedOption, it) }
    ) {
        // menuAnchor positions the menu against this field.
        OutlinedTextField(
            modifier = Modifier.menuAnchor(),
            readOnly = true,
            value = sourceLanguageSelectOption.value,
            // read-only field; the selection comes from the menu
            onValueChange = {},
            label = { Text("Source student_write_to_base_learning file") },
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(
                expanded = sourceMenuExpandedOption.value
            ) }
        )
        // Dismissing by an outside tap or back closes the menu and keeps the current selection.
        ExposedDropdownMenu(
            expanded = sourceMenuExpandedOption.value,
            onDismissRequest = { sourceMenuExpandedOption.value=false }
        ) {
            // One item per list entry, in list order. An empty list opens an empty menu. Duplicate
            // names give duplicate items that set the same value.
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
    // Same pattern as the source box, with its own state so the two selections stay independent.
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
            label = { Text("Target student_write_to_base_learning file") },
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
