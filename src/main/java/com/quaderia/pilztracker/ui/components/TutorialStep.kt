package com.quaderia.pilztracker.ui.components

/**
 * One tutorial page; all fields are plain display text, and data class equality compares every
 * field, including stepNumber.
 */
data class TutorialStep(
    val stepNumber: Int,
    val icon: String,
    val title: String,
    /** Where on screen this button is located */
    val locationDescription: String,
    /** The visual button/element shown as a badge */
    val targetBadge: String,
    /** The actual tip headline */
    val headline: String,
    /** Text describing the feature/tip */
    val explanation: String,
    /** A single, concise insider tip */
    val tip: String,
)
