/*
 * Turns a load status into a short localized label and draws it as a tinted pill.
 */
package com.evneno.carrier

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The load status as a small rounded label; a status the app doesn't know is shown as it is.
 */
@Composable
fun StatusPill(language: AppLanguage, status: String) {
    // Lowercased first, so "InTransit" and "intransit" both match; an unknown status keeps its
    // original case.
    val text = when (status.lowercase()) {
        "bidding" -> tr(language, "竞价中", "Bidding", "Торги")
        "published" -> tr(language, "已发布", "Published", "Опубликован")
        "carrierselected" -> tr(language, "已选承运商", "Carrier selected", "Перевозчик выбран")
        "awaitingpickup" -> tr(language, "待取货", "Awaiting pickup", "Ожидает забора")
        "intransit" -> tr(language, "运输中", "In transit", "В пути")
        "delivered" -> tr(language, "已送达", "Delivered", "Доставлен")
        "completed" -> tr(language, "已完成", "Completed", "Завершён")
        else -> status
    }
    // The background comes before the padding, so the tint covers the padding too.
    // RoundedCornerShape(50) means 50 percent, which rounds the ends fully.
    Text(
        text,
        color = Blue,
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.background(Color(0xFFE8EEF8), RoundedCornerShape(50)).padding(horizontal = 10.dp, vertical = 4.dp)
    )
}
