/*
 * Drives each entry of the overflow menu through the UI and checks its effect outside the UI. This
 * covers feedback mail as a started intent, the about dialog, a Pro purchase and the banner,
 * backup and restore through a zip, theme and keep-screen-on settings, demo and delete-all
 * actions, and the help and tour screens. The menu helper opens the menu and clicks an item by its
 * text, and adViews walks the activity's view tree to find banner views. Calling app.launch again
 * acts as a restart, so anything asserted afterwards must have been kept in prefs or files.
 */
package com.quaderia.pilztracker

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.android.billingclient.api.StandInStore
import com.google.android.gms.ads.AdView
import com.quaderia.pilztracker.data.MushroomRepository
import com.quaderia.pilztracker.ui.theme.AppThemeMode
import com.quaderia.pilztracker.ui.theme.ThemePreferences
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MenuTest {
    private val app = AppRule()
    private val compose = appComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(app).around(compose)

    /**
     * Opens the menu first on every call, so callers never need it open beforehand.
     */
    private fun menu(item: String) {
        compose.onNodeWithContentDescription("Menü").performClick()
        compose.onNodeWithText(item).performClick()
    }

    /**
     * Depth-first search of the view tree. An AdView is returned alone without looking inside it,
     * a ViewGroup contributes its children's results, and any other view gives an empty list.
     */
    private fun View.adViews(): List<AdView> =
        if (this is AdView) listOf(this) else (this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).adViews() } }.orEmpty()

    @Test
    fun feedbackIsSentAsAnEmailAndAnEmptyMessageIsRefused() {
        app.launch()
        menu("✉️ Feedback senden")
        // Sending with an empty message must only show a toast and start no activity.
        compose.onNodeWithText("💡 Senden").performClick()
        assertEquals("Bitte schreib zuerst eine Nachricht.", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(app.activity()).nextStartedActivity)

        // Choosing the bug category changes both the send button's label and the mail subject.
        compose.onNodeWithText("🐛 Bug / Fehler").performClick()
        compose.onNode(hasSetTextAction() and hasText("Deine Nachricht, Kritik oder Feature-Wunsch...")).performTextInput("Kompass zittert")
        compose.onNode(hasSetTextAction() and hasText("Deine E-Mail / Name (optional für Rückfragen)")).performTextInput("pilzfreund@example.org")
        compose.onNodeWithText("🐛 Senden").performClick()
        // Robolectric records the started intent instead of opening a mail app;
        // nextStartedActivity takes it from that queue.
        val mail = shadowOf(app.activity()).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto:", mail.dataString)
        assertArrayEquals(arrayOf("feedback@mail.example"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL))
        assertEquals("[PilzTracker] 🐛 Bug / Fehler", mail.getStringExtra(Intent.EXTRA_SUBJECT))
        // The body is the message, a blank line, then the contact line built from the optional
        // field.
        assertEquals("Kompass zittert\n\nKontakt: pilzfreund@example.org", mail.getStringExtra(Intent.EXTRA_TEXT))
        // The feedback dialog closes after sending.
        compose.onNodeWithText("💬 Feedback").assertDoesNotExist()
    }

    @Test
    fun aboutShowsNameVersionAndTheSafetyNote() {
        app.launch()
        menu("ℹ️ Über PilzTracker")
        compose.onNodeWithText("🍄 PilzTracker Pro").assertExists()
        compose.onNodeWithText("Version 1.2").assertExists()
        compose.onNodeWithText("Sicherheitshinweis", substring = true).assertExists()
        compose.onNodeWithText("Schließen").performClick()
        compose.onNodeWithText("Version 1.2").assertDoesNotExist()
    }

    @Test
    fun onlyAPaidAnswerGrantsProWhichHidesTheBannerAcrossRestarts() {
        app.launch()
        // single() fails unless exactly one banner is in the view tree.
        val banner = app.activity().window.decorView.adViews().single()
        assertEquals("ca-app-pub-3940256099942544/6300978111", banner.adUnitId)
        compose.onNodeWithText("👑 Pro").performClick()
        // The purchase answers asynchronously, so the test waits for its toast. Until
        // answerPaidForTest(true) is set, the store answers unpaid.
        compose.waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Kauf nicht abgeschlossen."))
        compose.onNodeWithText("👑 Pro").assertExists()
        // A refused purchase leaves is_pro_mode false in prefs.
        assertFalse(app.prefs().getBoolean("is_pro_mode", false))

        // The finally puts back the unpaid answer so later tests don't start with Pro already
        // bought.
        try {
            StandInStore.answerPaidForTest(true)
            compose.onNodeWithText("👑 Pro").performClick()
            // The Pro button disappears once the paid answer is applied.
            compose.waitFor { compose.onAllNodesWithTextCount("👑 Pro") == 0 }
        } finally {
            StandInStore.answerPaidForTest(false)
        }
        assertEquals("👑 Pro-Modus aktiviert (Werbung ausgeblendet)", ShadowToast.getTextOfLatestToast())
        assertTrue(app.activity().window.decorView.adViews().isEmpty())
        // After a restart the spot count shows the screen is up before the view tree is searched
        // again; Pro must still keep the banner away.
        app.launch()
        compose.onNodeWithText("🌲 7 Fundstellen aktiv").assertExists()
        assertTrue(app.activity().window.decorView.adViews().isEmpty())
    }

    @Test
    fun aBackupBringsBackSpotsAndPhotos() {
        app.launch()
        // A real photo file under spot_images, so the backup has an image to pack besides the spot
        // list.
        val photo = writeJpeg(File(app.context.filesDir, "spot_images/spot_backup.jpg"), android.graphics.Color.GREEN)
        val demo = MushroomRepository.getSpotById("spot-marone-2025")!!
        // The copy adds an eighth spot to the seven demo spots, which is the count the backup
        // toast reports.
        MushroomRepository.addSpot(demo.copy(id = "mit-foto", name = "Fotospot", photoUri = photo.path), app.context)
        val zip = File(app.context.cacheDir, "backup.zip")

        menu("💾 Backup erstellen")
        // answerPicker supplies the file the save dialog would return.
        app.answerPicker(zip)
        assertEquals("✅ 8 Fundstellen & Fotos im Backup gesichert!", ShadowToast.getTextOfLatestToast())

        // Both the spots and the photo file are removed, so the restore must bring back each of
        // them.
        MushroomRepository.clearAllSpots()
        photo.delete()
        compose.onNodeWithText("🌲 0 Fundstellen aktiv").assertExists()

        menu("📂 Backup wiederherstellen")
        app.answerPicker(zip)
        assertEquals("✅ 8 Fundstellen & Fotos erfolgreich wiederhergestellt!", ShadowToast.getTextOfLatestToast())
        compose.onNodeWithText("🌲 8 Fundstellen aktiv").assertExists()
        // The restored spot keeps its original path, and the file there has content again.
        assertEquals(photo.path, MushroomRepository.getSpotById("mit-foto")!!.photoUri)
        assertTrue(photo.length() > 0)
    }

    @Test
    fun theThemeSwitchIsAppliedAndKeptAfterARestart() {
        app.launch()
        menu("🎨 Material You (Dynamic) aktivieren")
        // The mode is stored at once and can be read from the context right after the click.
        assertEquals(AppThemeMode.MATERIAL_YOU, ThemePreferences.getThemeMode(app.context))
        // Once Material You is active, the menu item offers the forest mode instead.
        compose.onNodeWithContentDescription("Menü").performClick()
        compose.onNodeWithText("🌲 Wald-Modus (Forest Dark) aktivieren").assertExists()

        app.launch()
        compose.onNodeWithContentDescription("Menü").performClick()
        // After a restart the menu still offers forest mode, so the chosen theme was kept.
        compose.onNodeWithText("🌲 Wald-Modus (Forest Dark) aktivieren").assertExists()
    }

    /** The window flag follows the setting within a few frames. */
    private fun assertScreenKeptOn(expected: Boolean) {
        // Infix and binds tighter than != in Kotlin, so this reads (flags and FLAG_KEEP_SCREEN_ON)
        // != 0.
        val keptOn = { app.activity().window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0 }
        // A waitFor timeout is swallowed by runCatching, so the assertEquals after it gives a
        // clear expected-versus-actual failure.
        runCatching { compose.waitFor(3_000) { keptOn() == expected } }
        assertEquals(expected, keptOn())
    }

    @Test
    fun keepScreenOnSetsTheWindowFlagAndIsKeptAfterARestart() {
        app.launch()
        // A fresh start has the flag off before the setting is touched.
        assertScreenKeptOn(false)
        menu("📱 Bildschirm immer wach")
        assertScreenKeptOn(true)
        app.launch()
        // The flag comes back on after a restart, so the setting was persisted.
        assertScreenKeptOn(true)
        menu("📱 Bildschirm-Wach ausschalten")
        assertScreenKeptOn(false)
    }

    @Test
    fun demoSpotsAreRemovedAndLoadedAgain() {
        app.launch()
        // A fresh start with the demo spots removed leaves zero, so all seven spots at launch are
        // demo spots.
        menu("🧹 Demo-Fundstellen entfernen")
        compose.onNodeWithText("🌲 0 Fundstellen aktiv").assertExists()
        menu("✨ Demo-Fundstellen laden")
        compose.onNodeWithText("🌲 7 Fundstellen aktiv").assertExists()
    }

    @Test
    fun deleteAllAsksFirstAndThenRemovesEverySpot() {
        app.launch()
        menu("🗑️ Alle Fundstellen löschen")
        // The confirmation text includes the current number of spots.
        compose.onNodeWithText("Möchtest du wirklich alle 7 Fundstellen unwiderruflich von diesem Gerät entfernen?").assertExists()
        // Cancelling leaves all seven spots in place.
        compose.onNodeWithText("Abbrechen").performClick()
        compose.onNodeWithText("🌲 7 Fundstellen aktiv").assertExists()
        menu("🗑️ Alle Fundstellen löschen")
        compose.onNodeWithText("Löschen").performClick()
        compose.onNodeWithText("🌲 0 Fundstellen aktiv").assertExists()
        // The file is rewritten as an empty JSON array, not deleted.
        assertEquals("[]", File(app.context.filesDir, "spots.json").readText().trim())
    }

    @Test
    fun helpOpensTheOnboardingAgain() {
        app.launch()
        menu("❓ Hilfe & Anleitung")
        compose.onNodeWithText("Tipps, FAQ & mykologischer Leitfaden").assertExists()
        // The tutorial button closes the help screen and shows the welcome screen instead.
        compose.onNodeWithText("Willkommens-Tutorial erneut anzeigen").performClick()
        compose.onNodeWithText("Tipps, FAQ & mykologischer Leitfaden").assertDoesNotExist()
        compose.onNodeWithText("Willkommen bei PilzTracker Pro!").assertExists()
    }

    @Test
    fun theTourTickedNotToShowAgainStaysAwayButOpensFromTheMenu() {
        // commit writes synchronously, so the flag is false before launch and the tour opens on
        // start.
        app.prefs().edit().putBoolean("tutorial_shown", false).commit()
        app.launch()
        // The only toggle in the tour dialog is ticked before finishing, which is what makes
        // tutorial_shown true afterwards.
        compose.onNode(isToggleable() and hasAnyAncestor(isDialog())).performClick()
        // Four Weiter clicks move from step 1 to step 5.
        repeat(4) { compose.onNodeWithText("Weiter").performClick() }
        compose.onNodeWithText("Schritt 5 von 5").assertExists()
        compose.onNodeWithText("Verstanden").performClick()
        assertTrue(app.prefs().getBoolean("tutorial_shown", false))

        app.launch()
        // After the restart the tour doesn't open on its own.
        compose.onNodeWithText("Schritt 1 von 5").assertDoesNotExist()
        menu("🎓 App-Tour starten")
        // The menu entry opens the tour even though tutorial_shown is true.
        compose.onNodeWithText("Schritt 1 von 5").assertExists()
    }
}
