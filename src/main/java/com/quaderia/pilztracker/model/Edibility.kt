/*
 * Fixed edibility levels, each with a German display label, a badge color Long and a warning flag.
 */
package com.quaderia.pilztracker.model

enum class Edibility(val label: String, val badgeColor: Long, val isWarning: Boolean) {
    CHOICE_EDIBLE("Ausgezeichneter Speisepilz 👑", 0xFF2E7D32, false),
    EDIBLE("Guter Speisepilz 🍽️", 0xFF388E3C, false),
    CONDITIONALLY_EDIBLE("Bedingt essbar (gekocht) 🍳", 0xFFF57C00, true),
    /**
     * Inedible, yet not flagged as a warning, unlike the cooked-only level above.
     */
    INEDIBLE("Ungenießbar 🚫", 0xFF757575, false),
    POISONOUS("Giftig ⚠️", 0xFFD32F2F, true),
    DEADLY_POISONOUS("Tödlich giftig ☠️", 0xFFB71C1C, true);
}
