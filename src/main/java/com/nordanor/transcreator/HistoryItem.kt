package com.nordanor.transcreator

// --- DATA STRUCTURES ---
data class HistoryItem(
    val timestamp: String,
    val sourceLang: String,
    val targetLang: String,
    val sourceText: String,
    val fullResult: String,
    val sunoTitle: String,
    val sunoStyle: String,
    val model: String
)
