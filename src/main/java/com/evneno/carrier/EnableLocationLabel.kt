/*
 * Shows the location card's button text, picked by tr for the chosen language.
 */
package com.evneno.carrier

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// The location card's button text.
@Composable
fun EnableLocationLabel(language: AppLanguage) {
    Text(tr(language, "开启定位", "Enable location", "Включить геолокацию"))
}
