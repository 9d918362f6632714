/*
 * Lets the user choose where a pickup or delivery proof comes from. It holds no state and only
 * calls back, so the caller decides what each choice launches and when the card goes away.
 */
package com.evneno.carrier

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Asks where the pickup or delivery proof comes from: the camera or the gallery, or cancel.
 */
@Composable
fun ProofChoiceCard(
    language: AppLanguage,
    isPickup: Boolean,
    onTakePhoto: () -> Unit,
    onChooseGallery: () -> Unit,
    onCancel: () -> Unit,
) {
    // Pale blue background, the same tint as StatusPill.
    Card(shape = RoundedCornerShape(10.dp), colors = CardDefaults.cardColors(containerColor = Color(0xFFE8EEF8))) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // isPickup changes only the title; the buttons and callbacks are the same for both
            // proofs.
            Text(
                if (isPickup) tr(language, "上传取货凭证", "Pickup proof", "Подтверждение забора")
                else tr(language, "上传送达凭证", "Delivery proof", "Подтверждение доставки"),
                color = Dark,
                fontWeight = FontWeight.Bold
            )
            // Camera in blue, gallery in green, cancel in Muted; each button fills the width, so
            // they stack as three equal rows.
            Button(onTakePhoto, Modifier.fillMaxWidth(), colors = ButtonDefaults.buttonColors(containerColor = Blue)) {
                Text(tr(language, "拍照", "Take photo", "Сделать фото"))
            }
            Button(onChooseGallery, Modifier.fillMaxWidth(), colors = ButtonDefaults.buttonColors(containerColor = Green)) {
                Text(tr(language, "从相册选择", "Choose from gallery", "Выбрать из галереи"))
            }
            Button(onCancel, Modifier.fillMaxWidth(), colors = ButtonDefaults.buttonColors(containerColor = Muted)) {
                Text(tr(language, "取消", "Cancel", "Отмена"))
            }
        }
    }
}
