/*
 * Holds one transcreation's style, title and lyrics, plus a token-usage string defaulting to
 * "N/A".
 */
package com.nordanor.transcreator

data class TranscreationResult(
    val suno_style: String = "",
    val suno_title: String = "",
    val lyrics_text: String = "",
    val tokenUsage: String = "N/A"
)
