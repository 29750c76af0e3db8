// Stand-in for Google's generativeai Android SDK, which no registry here serves: only the members
// this app calls. It really POSTs the request to Gemini's REST generateContent endpoint with OkHttp
// and reads the answer. The system property "gemini.api.url" (default: Google's host) sets where.
package com.google.ai.client.generativeai

import com.google.ai.client.generativeai.type.Content
import com.google.ai.client.generativeai.type.GenerateContentResponse
import com.google.ai.client.generativeai.type.GenerationConfig
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

class GenerativeModel(val modelName: String, val apiKey: String, val generationConfig: GenerationConfig? = null) {

    suspend fun generateContent(vararg prompt: Content): GenerateContentResponse = withContext(Dispatchers.IO) {
        val base = System.getProperty("gemini.api.url", "https://generativelanguage.googleapis.com")
        val model = if (modelName.startsWith("models/")) modelName else "models/$modelName"
        val body = JSONObject().put("contents", JSONArray(prompt.map { it.toJson() }))
        generationConfig?.responseMimeType?.let { body.put("generationConfig", JSONObject().put("responseMimeType", it)) }
        val request = Request.Builder().url("$base/v1beta/$model:generateContent?key=$apiKey")
            .post(body.toString().toRequestBody("application/json".toMediaType())).build()
        val json = OkHttpClient().newCall(request).execute().use { JSONObject(it.body?.string() ?: "{}") }
        // Errors surface as IOException here, whereas the SDK throws its own
        // GoogleGenerativeAIException subtypes.
        json.optJSONObject("error")?.let { throw IOException(it.optString("message")) }
        GenerateContentResponse(json)
    }
}
