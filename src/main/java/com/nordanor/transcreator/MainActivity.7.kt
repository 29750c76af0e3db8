package com.nordanor.transcreator

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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
            OutlinedTextField(
                value = if (isPro.value) selectedModel.value else "gemini-1.5-flash (Locked)",
                onValueChange = {},
                modifier = Modifier.fillMaxWidth().menuAnchor(),
                enabled = isPro.value,
                readOnly = true,
                label = { Text("Model") },
                trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = dropdownExpanded.value) }
            )
            ExposedDropdownMenu(
                expanded = dropdownExpanded.value,
                onDismissRequest = { dropdownExpanded.value = false }
            ) {
                // With an empty list the menu opens with no items.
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

        if (isPro.value) {
            // The button is disabled while a fetch runs, so repeated taps cannot start overlapping
            // fetches.
            Button(
                onClick = {
                    if (apiKey.value.isBlank()) {
                        Toast.makeText(context, "Enter API key first", Toast.LENGTH_SHORT).show()
                        // This leaves only the click handler. isFetching stays false, so the
                        // button remains usable.
                        return@Button
                    }
                    isFetching.value = true
                    scope.launch {
                        try {
                            val fetched = fetchAvailableModels(apiKey.value)
                            models.value = fetched
                            // Keep the user's choice when the fetched list still has it; otherwise
                            // switch to the first entry. An empty result clears the menu but
                            // leaves the previous selection unchanged.
                            if (fetched.isNotEmpty() && selectedModel.value !in fetched) {
                                selectedModel.value = fetched.first()
                            }
                        } catch (e: Exception) {
                            // On failure, models and selectedModel keep their previous values.
                            Toast.makeText(context, "Failed to fetch models", Toast.LENGTH_SHORT).show()
                        } finally {
                            // This runs after success, failure or cancellation, so the button is
                            // always re-enabled and its label reset.
                            isFetching.value = false
                        }
                    }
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
