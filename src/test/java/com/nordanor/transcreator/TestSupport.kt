package com.nordanor.transcreator

import android.content.ComponentName
import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import gemini.GeminiStandIn
import org.junit.rules.ExternalResource
import org.junit.rules.TestWatcher
import org.junit.runner.Description
import org.robolectric.Shadows.shadowOf

// Shared by the tests: the app's preferences, the Gemini stand-in, a launch with stored settings,
// and a wait for text that an answer from the stand-in brings.
val context: Context get() = ApplicationProvider.getApplicationContext()

/**
 * Same preferences file the app uses, so tests can seed and inspect its settings.
 */
fun appPrefs(): SharedPreferences = context.getSharedPreferences("transcreator_prefs", Context.MODE_PRIVATE)

// Starts the Gemini stand-in, accepting the given keys, with the app pointed at it; after each test,
// closes the activities launchApp started, the stand-in, and resets the billing stand-in.
class GeminiRule(private vararg val keys: String) : ExternalResource() {
    private lateinit var server: GeminiStandIn
    val requests get() = server.requests

    override fun before() {
        server = GeminiStandIn(keys.toSet())
        // Set before any launch so the app calls this server's URL.
        System.setProperty("gemini.api.url", server.url)
    }

    override fun after() {
        // Activities close first, while the server still answers.
        closeApps()
        server.close()
        // The billing state outlives a test, so PRO must not leak into the next one.
        BillingManager.isPro = false
    }
}

/**
 * Shared by all tests in the process; closeApps empties it after each one.
 */
private val launched = mutableListOf<ActivityScenario<MainActivity>>()

fun launchApp(vararg stored: Pair<String, Any>): ActivityScenario<MainActivity> {
    // Booleans go in with putBoolean, everything else as a string; commit() finishes before the
    // launch reads them.
    appPrefs().edit().apply { stored.forEach { (k, v) -> if (v is Boolean) putBoolean(k, v) else putString(k, v.toString()) } }.commit()
    return ActivityScenario.launch(MainActivity::class.java).also { launched += it }
}

// Closes what launchApp started, so that no activity outlives its test.
fun closeApps() {
    launched.forEach { it.close() }
    launched.clear()
}

/**
 * Polls for up to 20 s, letting composition settle before each check.
 */
fun ComposeTestRule.waitFor(condition: () -> Boolean) = waitUntil(20_000) {
    waitForIdle()
    condition()
}

/**
 * Substring by default, as most awaited messages carry a varying tail.
 */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = true) = waitFor { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

// createComposeRule() hosts content in a ComponentActivity, which the app's manifest does not declare.
class HostActivityRule : TestWatcher() {
    override fun starting(description: Description) {
        shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
    }
}

/**
 * NO_WRAP keeps the result on one line, as a typed key would be.
 */
fun b64(text: String) = Base64.encodeToString(text.toByteArray(), Base64.NO_WRAP)
