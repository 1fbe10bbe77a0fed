package com.quaderia.pilztracker.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Values are ARGB hex. The leading FF makes every colour fully opaque.
 */
val ForestDark = Color(0xFF0F1A11)      // Das tiefe Waldschwarz des Hintergrunds
val ForestSurface = Color(0xFF17291B)  // Das matte Dunkelgrün der Karten & Cards
val ForestSurfaceVariant = Color(0xFF203825) // Erhöhte Patina-Valerian Kartenflächen
val ForestGreen = Color(0xFF388E3C)     // Kräftiges Waldgrün für Akzente
val ForestGreenLight = Color(0xFF81C784) // Sanftes Jade für Bars und Hervorhebungen
val GoldenAmber = Color(0xFFFFA000)      // Goldener Chanterelle Lamellen-Ton
val ForestGold = Color(0xFFFFD54F)       // Sonnenlichtgold / heller Akzent
val EarthBrown = Color(0xFF8D6E63)       // Erdiges Braun für dezente Tints
val AlertRed = Color(0xFFE53935)         // Warnfarbe (z.B. Satanspilz)
val TextPrimary = Color(0xFFE8F5E9)      // Kühles, augenfreundliches Weiß-Grün
val TextSecondary = Color(0xFFA5D6A7)    // Gedecktes Hellgrün für Sekundärtexte
val CardBorder = Color(0xFF2E4E35)       // Sanfte, organische Umrandung
val RadarGreen = Color(0xFF00E676)       // Strahlendes Neongrün fürs Orten-Radar
/**
 * These are aliases, not copies: changing ForestDark or CardBorder changes them too.
 */
val ForestBackground = ForestDark
val ForestBorder = CardBorder
val TextMuted = TextSecondary
/**
 * Lower-case aliases for the components that import them. JvmName keeps their getters apart from
 * the capitalised ones, which the JVM would otherwise see as the same method.
 */
@get:JvmName("goldenAmberAlias") val goldenAmber = GoldenAmber
@get:JvmName("textPrimaryAlias") val textPrimary = TextPrimary
@get:JvmName("textSecondaryAlias") val textSecondary = TextSecondary
@get:JvmName("textMutedAlias") val textMuted = TextMuted
@get:JvmName("cardBorderAlias") val cardBorder = CardBorder
@get:JvmName("forestSurfaceAlias") val forestSurface = ForestSurface
@get:JvmName("forestSurfaceVariantAlias") val forestSurfaceVariant = ForestSurfaceVariant
@get:JvmName("alertRedAlias") val alertRed = AlertRed
