/*
 * Fixed, fully opaque colours (alpha 0xFF) that the composables share for text, buttons and status
 * accents.
 */
package com.evneno.carrier

import androidx.compose.ui.graphics.Color

// The app's text and accent colours; Red is the warning red of the location card.
val Dark = Color(0xFF1B2430)
val Muted = Color(0xFF667085)
val Blue = Color(0xFF1F5FBF)
val Green = Color(0xFF12805C)
val Red = Color(0xFFB42318)
