/*
 * Runs a key check for the selected provider through AiVisionService and writes the outcome into
 * Compose state the caller owns.
 */
package com.quaderia.pilztracker.ui.components

import androidx.compose.runtime.MutableState

import com.quaderia.pilztracker.util.AiVisionService

suspend fun runApiKeyTest(
    selectedProvider: MutableState<String>,
    geminiKey: MutableState<String>,
    anthropicKey: MutableState<String>,
    openAiKey: MutableState<String>,
    isTesting: MutableState<Boolean>,
    testSuccess: MutableState<Boolean?>,
    testResultText: MutableState<String?>
) {
    // Any provider value besides GEMINI or ANTHROPIC, including an empty one, falls through to the
    // OpenAI check.
    val result = when (selectedProvider.value) {
        "GEMINI" -> AiVisionService.testGeminiApiKey(geminiKey.value)
        "ANTHROPIC" -> AiVisionService.testAnthropicKey(anthropicKey.value)
        else -> AiVisionService.testOpenAiKey(openAiKey.value)
    }
    isTesting.value = false
    result.onSuccess {
        testSuccess.value = true
        testResultText.value = it
    }.onFailure {
        testSuccess.value = false
        // On failure the text is a cross mark plus the exception's localized message; on success
        // it is the returned text unchanged.
        testResultText.value = "❌ ${it.localizedMessage}"
    }
}
