/*
 * Checks AI vision in three ways. First, through the menu, where a provider key is tested against
 * the server and then saved. Second, directly through MushroomAiClassifier with a saved provider.
 * Third, with the on-device engine taking over when no key is set or the provider refuses the key.
 * The tests count the request paths recorded by app.server to prove which calls went out. Settings
 * are written with AiVisionService.saveSettings and read back through its getters.
 */
package com.quaderia.pilztracker

import android.graphics.Bitmap
import android.graphics.Color
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.quaderia.pilztracker.model.Edibility
import com.quaderia.pilztracker.model.MushroomCategory
import com.quaderia.pilztracker.util.AiVisionService
import com.quaderia.pilztracker.util.MushroomAiClassifier
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AiVisionTest {
    private val app = AppRule()
    private val compose = appComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(app).around(compose)

    /**
     * A 64×64 bitmap filled with a single red. The remote classification test expects FLIEGENPILZ
     * back for it.
     */
    private val redCap: Bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(210, 30, 30)) }

    @Test
    fun aProviderAndItsKeyAreChosenTestedAndSaved() {
        app.launch()
        compose.onNodeWithContentDescription("Menü").performClick()
        compose.onNodeWithText("🤖 KI-Vision & API-Key").performClick()
        compose.onNodeWithText("✨ Google Gemini Vision").performClick()
        // Requiring hasSetTextAction as well as the text keeps a plain label with the same words
        // from matching.
        val keyField = compose.onNode(hasSetTextAction() and hasText("Gemini API-Key"))
        keyField.performTextInput("wrong-key")
        compose.onNodeWithText("🔑 Key testen").performClick()
        // The key check answers asynchronously, so the test waits for a node with the failure mark
        // before it asserts the full error text.
        compose.waitFor { compose.onAllNodesWithTextCount("❌") == 1 }
        compose.onNodeWithText("❌ HTTP 400: API key not valid. Please pass a valid API key.").assertExists()

        // The same field is cleared and reused. Speichern is pressed only once the good key is
        // reported valid, and the dialog closing shows as the test button disappearing.
        keyField.performTextClearance()
        keyField.performTextInput(GOOD_KEY)
        compose.onNodeWithText("🔑 Key testen").performClick()
        compose.waitFor { compose.onAllNodesWithTextCount("✅ Gemini-Key gültig") == 1 }
        compose.onNodeWithText("Speichern").performClick()
        compose.onNodeWithText("🔑 Key testen").assertDoesNotExist()

        // Provider and key are read back from storage through the context, not from the UI, so
        // saving must have persisted them.
        assertEquals("GEMINI", AiVisionService.getProvider(app.context))
        assertEquals(GOOD_KEY, AiVisionService.getGeminiKey(app.context))
    }

    @Test
    fun aPhotoIsClassifiedThroughTheChosenProvider() {
        // ANTHROPIC is chosen and only the fourth argument is filled. The classifier still reaches
        // that provider, so that argument is the key it reads for this choice.
        AiVisionService.saveSettings(app.context, "ANTHROPIC", "", "", GOOD_KEY)
        // runBlocking lets the plain JUnit method call the suspend classifier. The third argument
        // is null here.
        val result = runBlocking { MushroomAiClassifier.classifyMushroom(app.context, redCap, null) }
        assertEquals("Anthropic Claude 3.5 Sonnet", result.aiProviderUsed)
        assertEquals(MushroomCategory.FLIEGENPILZ, result.predictedCategory)
        assertEquals(Edibility.POISONOUS, result.edibility)
        // tempOpt is nullable: !! fails the test if the answer left it unset, and the delta of 0.0
        // demands exactly 16.0.
        assertEquals(16.0, result.tempOpt!!, 0.0)
        // Exactly one request to the messages path: the result came from a single remote call, not
        // a retry.
        assertEquals(1, app.server.requests.count { it == "/anthropic/v1/messages" })
    }

    @Test
    fun withoutAKeyOrWithTheProviderRefusingTheDeviceClassifies() {
        val onDevice = "Lokale Mykologie-Engine (On-Device)"
        // With every key empty no request reaches the server at all, so the missing key is caught
        // before any network call.
        AiVisionService.saveSettings(app.context, "OPENAI", "", "", "")
        assertEquals(onDevice, runBlocking { MushroomAiClassifier.classifyMushroom(app.context, redCap, null) }.aiProviderUsed)
        assertEquals(0, app.server.requests.size)

        // Each provider is called once with a wrong key, refuses, and the device engine answers
        // instead. Three providers give exactly three recorded requests.
        for (provider in listOf("GEMINI", "OPENAI", "ANTHROPIC")) {
            AiVisionService.saveSettings(app.context, provider, "wrong", "wrong", "wrong")
            assertEquals(onDevice, runBlocking { MushroomAiClassifier.classifyMushroom(app.context, redCap, null) }.aiProviderUsed)
        }
        assertEquals(3, app.server.requests.size)
    }
}
