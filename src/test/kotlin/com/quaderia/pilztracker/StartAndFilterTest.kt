package com.quaderia.pilztracker

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartAndFilterTest {
    private val app = AppRule(firstLaunch = true)
    private val compose = appComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(app).around(compose)

    private fun count() = compose.onNodeWithText("Fundstellen aktiv", substring = true).fetchSemanticsNode()
        .config[SemanticsProperties.Text].first().text

    /** The count follows typing and chips within a few frames. */
    private fun assertCount(expected: String) {
        runCatching { compose.waitFor(3_000) { count() == expected } }
        assertEquals(expected, count())
    }

    @Test
    fun firstStartShowsOnboardingAndTourThenTheMapWithTheDemoSpots() {
        app.launch()
        compose.onNodeWithText("Willkommen bei PilzTracker Pro!").assertExists()
        compose.onNodeWithText("Schritt 1 von 5").assertExists()
        compose.onAllNodesWithContentDescription("Schließen").onFirst().performClick()
        compose.onNodeWithText("Los geht's").performClick()
        compose.onNodeWithText("Schritt 1 von 5").assertDoesNotExist()
        compose.onNodeWithText("Willkommen bei PilzTracker Pro!").assertDoesNotExist()
        assertCount("🌲 7 Fundstellen aktiv")
        compose.onAllNodesWithContentDescription("Hineinzoomen").onFirst().assertExists()
        assertEquals(1, WorkManager.getInstance(app.context).getWorkInfosForUniqueWork("pilz_sprout_periodic_worker").get().size)
    }

    @Test
    fun searchYearSpeciesAndEdibilityNarrowTheSpotsAndResetClearsThem() {
        app.prefs().edit().putBoolean("onboarding_shown", true).putBoolean("tutorial_shown", true).commit()
        app.launch()
        compose.onNode(hasSetTextAction()).performTextInput("Nest")
        assertCount("🌲 1 Fundstellen aktiv")
        compose.onNodeWithText("Filter zurücksetzen").performClick()
        assertCount("🌲 7 Fundstellen aktiv")

        compose.onNodeWithText("2024").performClick()
        assertCount("🌲 2 Fundstellen aktiv")
        compose.onNodeWithText("Filter zurücksetzen").performClick()

        compose.onNodeWithText("👑 Steinpilz").performScrollTo().performClick()
        assertCount("🌲 1 Fundstellen aktiv")
        compose.onNodeWithText("Filter zurücksetzen").performClick()

        compose.onNodeWithText("Ausgezeichneter Speisepilz 👑").performScrollTo().performClick()
        assertCount("🌲 4 Fundstellen aktiv")
        compose.onNodeWithText("Filter zurücksetzen").performClick()
        assertCount("🌲 7 Fundstellen aktiv")
        compose.onNodeWithText("Filter zurücksetzen").assertDoesNotExist()
    }
}
