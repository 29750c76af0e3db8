/*
 * Turns song lyrics in one language into a singable version in another by prompting a generative
 * model, and gathers helpers around that job. executeTranscreation reads the key and model choice
 * from SharedPreferences, runs generateLyrics in a coroutine, then writes the parsed title, style,
 * lyrics and token count into the Compose states it was given and prepends a history entry.
 * generateLyrics builds the prompt from slider thresholds and option flags, may attach an audio
 * file, requests a JSON reply and parses it with Gson. fetchAvailableModels lists models through
 * the REST endpoint, while the other functions count syllables, split lyric lines from their
 * parenthesized romanization, hash request settings into a cache key and read file names from
 * content URIs. The object keeps no mutable state of its own, so results travel only through
 * return values and the states passed in.
 */
package com.nordanor.transcreator

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.runtime.MutableState
import com.google.ai.client.generativeai.GenerativeModel
import com.google.ai.client.generativeai.type.content
import com.google.ai.client.generativeai.type.generationConfig
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.security.MessageDigest

object TranscreatorEngine {

    val FREE_LANGS = listOf("Sinhala", "English")
    /**
     * "Auto-Detect" appears only among the sources; whichever string reaches generateLyrics is
     * written verbatim into the prompt, so the model sees that exact label as the language name.
     */
    val SOURCE_LANGUAGES = listOf("Sinhala", "Hindi", "Tamil", "Malayalam", "Telugu", "Bengali", "Japanese", "Korean", "Spanish", "French", "English", "Auto-Detect")
    val TARGET_LANGUAGES = listOf("English", "Sinhala", "Hindi", "Tamil", "Malayalam", "Telugu", "Bengali", "Japanese", "Korean", "Spanish", "French")
    // Fallback models used when the fetched model list is empty
    val DEFAULT_MODELS = listOf("gemini-2.5-flash", "gemini-2.0-flash", "gemini-1.5-flash", "gemini-1.5-pro")

    /**
     * Estimates syllables by counting vowel-like characters, one match per character, with no
     * attempt at real syllabification. For example, "Hello day" gives the vowels e, o, a and y for
     * a count of 4.
     */
    fun countSyllablesInText(text: String): Int {
        val latinCount = Regex("[aeiouyAEIOUY]").findAll(text).count()
        val cjkCount = Regex("[\\u3040-\\u30ff\\u4e00-\\u9fff\\uac00-\\ud7af]").findAll(text).count()
        // Each code point in these ranges counts once, and every match of the next pattern
        // subtracts one. maxOf keeps the difference from going negative, so 3 letters and 1
        // modifier give 2, and 0 letters and 2 modifiers give 0.
        val indicCount = Regex("[\\u0905-\\u0939\\u0985-\\u09b9\\u0b85-\\u0bb9\\u0c05-\\u0c39\\u0d05-\\u0d39\\u0d85-\\u0dc6]").findAll(text).count()
        val indicModifiers = Regex("[\\u094d\\u09cd\\u0bcd\\u0c4d\\u0d4d\\u0dca]").findAll(text).count()
        return latinCount + cjkCount + maxOf(0, indicCount - indicModifiers)
    }

    /**
     * Splits lyrics into main-script lines and their romanized counterparts. The two lists are not
     * kept the same length, because a plain non-empty line adds to cleanLines only.
     */
    fun separateTextContent(mixedText: String): Pair<List<String>, List<String>> {
        val lines = mixedText.lines()
        val cleanLines = mutableListOf<String>()
        val romanLines = mutableListOf<String>()

        // Applied with matches(), so it must cover the whole trimmed line: an optional [tag], then
        // text that starts with "(" and ends with ")". For example, "[Verse] (intro)" goes wholly
        // to romanLines.
        val onlyParenRegex = Regex("^(\\[.*?\\]\\s*)?\\(.*\\)")
        // The lazy first group makes the split fall at the earliest "(" whose tail holds a Latin
        // letter and ends in ")". For example, "Amma (am-ma)" yields "Amma" and "(am-ma)".
        val mixedRegex = Regex("^(.*?)(\\s*\\(.*[a-zA-Z].*\\))$")

        for (line in lines) {
            val trimmed = line.trim()
            val isStructureTag = trimmed.matches(onlyParenRegex)

            if (isStructureTag) {
                romanLines.add(trimmed)
            } else {
                val mixedMatch = mixedRegex.find(trimmed)
                if (mixedMatch != null) {
                    val mainPart = mixedMatch.groupValues[1].trim()
                    val romanPart = mixedMatch.groupValues[2].trim()

                    if (mainPart.isNotEmpty()) {
                        cleanLines.add(mainPart)
                        romanLines.add(romanPart)
                    } else {
                        romanLines.add(trimmed)
                    }
                } else {
                    // The untrimmed line is kept here, while blank lines also add "" to romanLines
                    // so stanza breaks appear in both lists.
                    cleanLines.add(line)
                    if (trimmed.isEmpty()) romanLines.add("")
                }
            }
        }
        return Pair(cleanLines, romanLines)
    }

    /**
     * Every setting that changes the model's output is folded into the key, so changing any one of
     * them gives a different key.
     */
    fun getCacheKey(text: String, src: String, tgt: String, style: Float, rhyme: Float, model: String, structure: Boolean, lrc: Boolean, roman: Boolean, glossary: String): String {
        val raw = "${text}_${src}_${tgt}_${style}_${rhyme}_${model}_${structure}_${lrc}_${roman}_$glossary"
        val bytes = MessageDigest.getInstance("MD5").digest(raw.toByteArray())
        // MD5 yields 16 bytes and each is printed as two lowercase hex digits, giving a
        // 32-character key.
        return bytes.joinToString("") { "%02x".format(it) }
    }

    /**
     * Runs on the IO dispatcher because execute() blocks. Network errors, bad JSON and a reply
     * without a "models" array are all caught and returned as failures.
     */
    suspend fun fetchAvailableModels(apiKey: String): Result<List<String>> = withContext(Dispatchers.IO) {
        try {
            val client = OkHttpClient()
            // The system property "gemini.api.url" points runs and tests at a local stand-in.
            val url = "${System.getProperty("gemini.api.url", "https://generativelanguage.googleapis.com")}/v1beta/models?key=$apiKey"
            val request = Request.Builder().url(url).build()
            val response = client.newCall(request).execute()
            val jsonString = response.body?.string() ?: throw Exception("Empty response from server")
            val json = JSONObject(jsonString)

            // The service reports problems such as a rejected key as a JSON "error" object, and
            // its message is passed through as the failure text.
            if (json.has("error")) {
                val errorMsg = json.getJSONObject("error").getString("message")
                return@withContext Result.failure(Exception(errorMsg))
            }

            val modelsArray = json.getJSONArray("models")
            val modelsList = mutableListOf<String>()
            for (i in 0 until modelsArray.length()) {
                val modelObj = modelsArray.getJSONObject(i)
                // Model names come back as "models/gemini-1.5-flash", so we strip it
                val name = modelObj.getString("name").replace("models/", "")
                // Keep Gemini models, excluding vision variants
                if (name.contains("gemini", ignoreCase = true) && !name.contains("vision", ignoreCase = true)) {
                    modelsList.add(name)
                }
            }
            // The order is plain string order, so "gemini-2.5-flash" sorts before "gemini-1.5-pro"
            // because '2' is greater than '1' at the first differing character.
            modelsList.sortDescending() // Puts newer models like 2.5/2.0 at the top
            // When nothing passes the filter, the fixed list is returned so the caller always gets
            // a usable choice on success.
            if (modelsList.isEmpty()) Result.success(DEFAULT_MODELS) else Result.success(modelsList)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Any exception is returned as a failure, including a failed model call and a reply that Gson
     * cannot map onto TranscreationResult.
     */
    suspend fun generateLyrics(
        context: Context,
        apiKey: String,
        lyrics: String,
        sourceLang: String,
        targetLang: String,
        styleVal: Float,
        rhymeVal: Float,
        useStructure: Boolean,
        useLrc: Boolean,
        useRoman: Boolean,
        glossaryItems: String,
        modelName: String,
        audioUri: Uri?
    ): Result<TranscreationResult> = withContext(Dispatchers.IO) {
        try {

            // Values below 30 and above 70 choose the extremes. For example, 30 and 70 both fall
            // to the balanced text, while 75 picks the creative one.
            val styleDesc = when {
                styleVal < 30f -> "Strict Literal Translation. Focus on exact meaning accuracy."
                styleVal > 70f -> "Highly Creative/Poetic. Prioritize flow, imagery, and emotional impact."
                else -> "Maintain a balanced approach between meaning and flow."
            }
            val rhymeDesc = when {
                rhymeVal < 30f -> "Free Verse. Do NOT force rhymes."
                rhymeVal > 70f -> "Strict Rhyming. You MUST use a consistent rhyme scheme."
                else -> "Use natural, soft rhymes where appropriate."
            }

            // Options that are switched off become empty strings, which leaves only blank space in
            // the prompt.
            val structureInstr = if (useStructure) "Format output with sections: [Verse], [Chorus]." else ""
            val lrcInstr = if (useLrc) "**LRC FORMAT REQUIRED:** Output standard .LRC format with [mm:ss.xx] timestamps." else ""
            val romanInstr = if (useRoman) "**ROMANIZATION REQUIRED:** Provide Romanized pronunciation in parentheses next line." else ""
            val glossaryInstr = if (glossaryItems.isNotBlank()) "**GLOSSARY:** Keep these terms: $glossaryItems" else ""

            val promptText = """
            You are an expert songwriter creating a $targetLang cover of a $sourceLang song.
            INPUT DATA: Source: $sourceLang, Target: $targetLang, Lyrics: Provided below.
            
            TASK:
            1. DEEP ANALYSIS: Carefully read the source lyrics to understand cultural nuances, hidden meanings, metaphors, and emotional depth.
            2. Analyze audio style (if any) to match rhythm.
            3. Generate 'Suno AI Style Prompt'.
            4. Generate an appropriate 'Title'.
            5. TRANSCREATION: Translate the lyrics to fit rhythm and emotion in $targetLang.
            
            OUTPUT JSON FORMAT:
            {
              "suno_style": "Genre, Mood...",
              "suno_title": "Song Title",
              "lyrics_text": "Full translated lyrics..."
            }
            
            SETTINGS: $styleDesc $rhymeDesc
            $structureInstr $lrcInstr $romanInstr $glossaryInstr
            
            STRICT RULES:
            1. Melody Match: Match rhythm based on text and attached audio (if provided).
            2. NATIVE SCRIPT ONLY (unless Romanization requested).
            3. Meaning over words: Rewrite poetically to match deep emotion.
            
            Original $sourceLang Lyrics:
            $lyrics
            """.trimIndent()

            // Fall back to a default model if the name is blank
            val activeModel = if (modelName.isNotBlank()) modelName else "gemini-1.5-flash"

            val generativeConfig = generationConfig {
                // Asking for a JSON MIME type matches the JSON shape the prompt describes, so the
                // reply text can go straight to Gson.
                responseMimeType = "application/json"
            }

            val generativeModel = GenerativeModel(
                modelName = activeModel,
                apiKey = apiKey,
                generationConfig = generativeConfig
            )

            val inputContent = content {
                // The whole audio file is read into memory and sent as a blob ahead of the text.
                // If the resolver gives no type, "audio/mpeg" is assumed.
                if (audioUri != null) {
                    try {
                        context.contentResolver.openInputStream(audioUri)?.use { stream ->
                            val bytes = stream.readBytes()
                            val mimeType = context.contentResolver.getType(audioUri) ?: "audio/mpeg"
                            blob(mimeType, bytes)
                        }
                    } catch (e: Exception) {
                        // Audio is optional; continue with the text prompt only
                    }
                }
                text(promptText)
            }

            val response = generativeModel.generateContent(inputContent)
            val textResponse = response.text ?: return@withContext Result.failure(Exception("Empty AI response"))

            // The JSON keys suno_style, suno_title and lyrics_text must match
            // TranscreationResult's field names for Gson to fill them.
            val resultObj = Gson().fromJson(textResponse, TranscreationResult::class.java)


            // The token count is stored as a string, and "N/A" is used when the response carries
            // no usage data.
            val tokens = response.usageMetadata?.totalTokenCount?.toString() ?: "N/A"
            Result.success(resultObj.copy(tokenUsage = tokens))

        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    data class SimulatedResult(val transcreatedLyrics: String)

    // The idle label of the classic screen's Translate button.
    fun getSimulatedResult() = SimulatedResult("Translate")

    // Display name of a picked document, or "Unknown File" when the provider gives none.
    fun getFileNameFromUri(context: Context, uri: Uri): String {
        /**
         * use closes the cursor on every path. If there is no row or no display-name column, the
         * code falls through to the default.
         */
        context.contentResolver.query(uri, null, null, null, null)?.use { c ->
            val nameIndex = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            if (c.moveToFirst() && nameIndex >= 0) return c.getString(nameIndex)
        }
        return "Unknown File"
    }

    /**
     * Forwards to the package-level copyToClipboard with the label "Text", taking the arguments in
     * a different order.
     */
    fun copyToClipboard(text: String, context: Context) = com.nordanor.transcreator.copyToClipboard(context, "Text", text)

    /**
     * Runs one transcreation for the classic screen with the key stored under "api_key". Model and
     * PRO options are chosen as the main screen chooses them. The result goes to the screen's
     * states, and the entry is added to "saved_history" as "source|||target|||language" lines.
     */
    fun executeTranscreation(
        context: Context,
        scope: CoroutineScope,
        isPro: MutableState<Boolean>,
        statusMessage: MutableState<String>,
        lastRequest: MutableState<String>,
        refreshToken: MutableState<Boolean>,
        sourceInput: String,
        targetInput: String,
        sourceLanguage: String,
        targetLanguage: String,
        styleValue: Float,
        rhymeValue: Float,
        structureEnabled: Boolean,
        lrcMode: Boolean,
        romanizeEnabled: Boolean,
        translatedOutput: MutableState<String>,
        sourceLyrics: MutableState<String>,
        hasResult: MutableState<Boolean>,
        historyItems: MutableState<List<TranslationHistoryItem>>,
        isLoading: MutableState<Boolean>,
        prefs: SharedPreferences,
        targetTranscreatedLyricsState: MutableState<String>,
        uploadedFileName: String?,
        uploadedFileContent: String?
    ) {
        // The loading flag and status are set before the coroutine starts, so the screen changes
        // at once.
        isLoading.value = true
        // Content from an uploaded file takes priority over the typed source text.
        val lyrics = uploadedFileContent ?: sourceInput
        lastRequest.value = lyrics
        statusMessage.value = "Transcreating $sourceLanguage -> $targetLanguage..."
        // Launched on Main so that every state write below happens on the main thread;
        // generateLyrics moves its own work to IO.
        scope.launch(Dispatchers.Main) {
            val pro = isPro.value
            // PRO users get the stored custom model, which keeps its "models/" prefix here, while
            // everyone else gets a fixed model.
            val modelName = if (pro) prefs.getString("custom_model", "models/gemini-flash-latest") ?: "models/gemini-flash-latest" else "gemini-1.5-flash"
            // Without PRO, both sliders are forced to 50, which selects the balanced and
            // soft-rhyme texts, and structure and romanization are turned off. LRC mode still
            // passes through, and no glossary or audio is sent.
            val result = generateLyrics(context, prefs.getString("api_key", "") ?: "", lyrics, sourceLanguage, targetLanguage,
                if (pro) styleValue else 50f, if (pro) rhymeValue else 50f, pro && structureEnabled, lrcMode, pro && romanizeEnabled, "", modelName, null)
            result.onSuccess { data ->
                translatedOutput.value = data.lyrics_text
                sourceLyrics.value = lyrics
                targetTranscreatedLyricsState.value = data.lyrics_text
                hasResult.value = true
                statusMessage.value = "✅ ${data.suno_title} | ${data.suno_style} | Tokens: ${data.tokenUsage}"
                // Line breaks inside a field would split the entry, so they are stored as " / ".
                historyItems.value = listOf(TranslationHistoryItem(lyrics.replace("\n", " / "), data.lyrics_text.replace("\n", " / "), targetLanguage)) + historyItems.value
                saveTranslationHistory(prefs, historyItems.value)
            }
            result.onFailure { statusMessage.value = "❌ ${it.localizedMessage}" }
            // Flipping the flag after both success and failure gives observers a change to react
            // to whatever the result.
            refreshToken.value = !refreshToken.value
            isLoading.value = false
        }
    }
}
