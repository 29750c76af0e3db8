/*
 * Loads the model list for the trimmed key through TranscreatorEngine and publishes it to Compose
 * state owned by the caller, preselecting the first model and reporting the outcome by toast.
 */
package com.nordanor.transcreator

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

suspend fun fetchAvailableModels(
    tempKey: MutableState<String>,
    context: Context,
    availableModels: MutableState<List<String>>,
    tempModel: MutableState<String>,
    isFetchingModels: MutableState<Boolean>
) {
    val result = TranscreatorEngine.fetchAvailableModels(tempKey.value.trim())
    result.onSuccess { models ->
        availableModels.value = models
        // An empty list keeps the previous tempModel instead of indexing models[0].
        if (models.isNotEmpty()) {
            tempModel.value = models[0]
        }
        Toast.makeText(context, "Fetched ${models.size} models!", Toast.LENGTH_SHORT).show()
    }
    result.onFailure { error ->
        Toast.makeText(context, "Fetch failed: ${error.message}", Toast.LENGTH_LONG).show()
    }
    // This runs after either branch, so the fetching flag resets on failure too.
    isFetchingModels.value = false
}
