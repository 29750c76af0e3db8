// Stand-in for Gemini's REST server, which can't be reached here: a JDK HttpServer on 127.0.0.1
// answering the two calls the app makes. GET /v1beta/models lists models; POST
// /v1beta/models/{model}:generateContent answers with the JSON text the app's prompt asks for,
// computed from the lyrics and settings in that prompt. A blank key or one not given to the
// constructor gets Gemini's {"error":{"message":...}}. Point "gemini.api.url" at `url`.
package gemini

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

/**
 * Checks the query key before any route is matched, so a bad key fails even on unknown paths;
 * after that, GET lists models and a generateContent POST is logged and answered from its own
 * prompt text, not by a model.
 */
class GeminiStandIn(private val keys: Set<String>) : AutoCloseable {
    // The generateContent requests received, oldest first, each as "path body".
    val requests = CopyOnWriteArrayList<String>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/v1beta/models") { exchange -> exchange.use { handle(it) } }
        server.start()
    }

    override fun close() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val key = exchange.requestURI.rawQuery.orEmpty().split("&").firstOrNull { it.startsWith("key=") }
            ?.let { URLDecoder.decode(it.substringAfter("="), "UTF-8") }.orEmpty()
        val (status, answer) = when {
            key.isBlank() -> 403 to error(403, "Method doesn't allow unregistered callers (callers without established identity). Please use API Key or other form of API consumer identity to call this API.")
            key !in keys -> 400 to error(400, "API key not valid. Please pass a valid API key.")
            exchange.requestMethod == "GET" -> 200 to models()
            exchange.requestURI.path.endsWith(":generateContent") -> {
                val body = exchange.requestBody.readBytes().decodeToString()
                requests += "${exchange.requestURI.path} $body"
                200 to generate(JSONObject(body))
            }
            else -> 404 to error(404, "Not found: ${exchange.requestURI.path}")
        }
        val bytes = answer.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun error(code: Int, message: String) = JSONObject().put("error", JSONObject().put("code", code).put("message", message))

    /**
     * A fixed list of six models is given for every accepted key, whereas the real endpoint
     * reports the models the service offers.
     */
    private fun models() = JSONObject().put("models", JSONArray(
        listOf("gemini-1.5-flash", "gemini-1.5-pro", "gemini-2.0-flash", "gemini-2.5-flash", "gemini-pro-vision", "text-embedding-004")
            .map { JSONObject().put("name", "models/$it").put("supportedGenerationMethods", JSONArray().put("generateContent")) }
    ))

    // Lyrics come back with each line's words reversed, then shaped by the options the prompt asks for.
    private fun generate(request: JSONObject): JSONObject {
        val parts = request.getJSONArray("contents").getJSONObject(0).getJSONArray("parts")
        val prompt = (0 until parts.length()).joinToString("\n") { parts.getJSONObject(it).optString("text") }
        val hasAudio = (0 until parts.length()).any { parts.getJSONObject(it).has("inlineData") }
        val target = Regex("creating a (.+?) cover").find(prompt)?.groupValues?.get(1) ?: "English"
        val source = prompt.substringAfter(Regex("Original .* Lyrics:").find(prompt)?.value ?: "").lines().map { it.trim() }.filter { it.isNotEmpty() }
        val lines = source.mapIndexed { i, line ->
            val stamp = if ("LRC FORMAT REQUIRED" in prompt) "[00:%02d.00] ".format(i * 4) else ""
            val roman = if ("ROMANIZATION REQUIRED" in prompt) " (${line.lowercase()})" else ""
            stamp + line.split(" ").reversed().joinToString(" ") + roman
        }
        val lyrics = (if ("[Verse]" in prompt) listOf("[Verse]") else emptyList()) + lines
        val mood = when {
            "Highly Creative" in prompt -> "poetic"
            "Strict Literal" in prompt -> "literal"
            else -> "balanced"
        }
        val rhyme = when {
            "Strict Rhyming" in prompt -> "strict rhyme"
            "Free Verse" in prompt -> "free verse"
            else -> "soft rhyme"
        }
        val text = JSONObject()
            .put("suno_style", "$target cover, $mood, $rhyme" + if (hasAudio) ", matched to reference audio" else "")
            .put("suno_title", source.firstOrNull()?.split(" ")?.take(4)?.joinToString(" ")?.replaceFirstChar { it.uppercase() } ?: "Untitled")
            .put("lyrics_text", lyrics.joinToString("\n"))
            .toString()
        // Token counts are character lengths divided by four, e.g. 402 characters give 100, unlike
        // the real API, which counts with the model's tokenizer.
        val promptTokens = request.toString().length / 4
        val answerTokens = text.length / 4
        return JSONObject()
            .put("candidates", JSONArray().put(JSONObject().put("content", JSONObject().put("role", "model").put("parts", JSONArray().put(JSONObject().put("text", text)))).put("finishReason", "STOP")))
            .put("usageMetadata", JSONObject().put("promptTokenCount", promptTokens).put("candidatesTokenCount", answerTokens).put("totalTokenCount", promptTokens + answerTokens))
    }
}
