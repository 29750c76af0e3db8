// Stand-in for the generativeai SDK's request and response types (see GenerativeModel.kt): a
// content builder, the generation config and the parts of the answer this app reads.
package com.google.ai.client.generativeai.type

import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

class Content(val role: String?, private val parts: List<JSONObject>) {
    fun toJson(): JSONObject = JSONObject().put("role", role).put("parts", JSONArray(parts))

    class Builder {
        val parts = mutableListOf<JSONObject>()

        fun blob(mimeType: String, blob: ByteArray) {
            parts += JSONObject().put("inlineData", JSONObject().put("mimeType", mimeType).put("data", Base64.getEncoder().encodeToString(blob)))
        }

        fun text(text: String) {
            parts += JSONObject().put("text", text)
        }
    }
}

fun content(role: String? = "user", init: Content.Builder.() -> Unit) = Content(role, Content.Builder().apply(init).parts)

/**
 * Only responseMimeType is kept, whereas the SDK's config also carries temperature, topK, topP and
 * output limits.
 */
class GenerationConfig(val responseMimeType: String?) {
    class Builder {
        var responseMimeType: String? = null
    }
}

fun generationConfig(init: GenerationConfig.Builder.() -> Unit) = GenerationConfig(GenerationConfig.Builder().apply(init).responseMimeType)

class UsageMetadata(val totalTokenCount: Int)

// The text of the first candidate's parts, and the token usage, read from generateContent's JSON.
class GenerateContentResponse(json: JSONObject) {
    val text: String? = json.optJSONArray("candidates")?.optJSONObject(0)?.optJSONObject("content")?.optJSONArray("parts")
        ?.let { parts -> (0 until parts.length()).mapNotNull { parts.getJSONObject(it).optString("text", null) }.joinToString("") }
    val usageMetadata: UsageMetadata? = json.optJSONObject("usageMetadata")?.let { UsageMetadata(it.optInt("totalTokenCount")) }
}
