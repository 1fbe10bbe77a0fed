/*
 * Feedback kinds; each label already begins with the same emoji as icon.
 */
package com.quaderia.pilztracker.ui.components

enum class FeedbackCategory(val label: String, val icon: String) {
    IDEA("💡 Feature-Idee", "💡"),
    BUG("🐛 Bug / Fehler", "🐛"),
    PRAISE("⭐ Lob & Meinung", "⭐"),
    OTHER("💬 Allgemein", "💬")
}
