/*
 * A stateless text field: the caller holds the text, so a keystroke appears only once
 * onValueChange writes it back into value.
 */
package com.evneno.carrier

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * An outlined, full-width text field whose label is its hint.
 */
@Composable
fun Field(label: String, value: String, onValueChange: (String) -> Unit) {
    OutlinedTextField(value = value, onValueChange = onValueChange, label = { Text(label) }, modifier = Modifier.fillMaxWidth())
}
