/*
 * Formats an order's creation time for display, in the phone's default time zone.
 */
package com.evneno.carrier

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * "Created: " and the local date and time of the order; 0 means the time was never recorded.
 */
fun formatOrderCreatedTime(language: AppLanguage, createdAtMs: Long): String {
    val label = tr(language, "创建时间", "Created", "Создан")
    if (createdAtMs == 0L) return "$label: " + tr(language, "未记录", "Not recorded", "Не записано")
    // Locale.US fixes the digits and symbols; the pattern gives 24-hour time without seconds.
    return "$label: " + SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(Date(createdAtMs))
}
