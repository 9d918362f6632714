/*
 * Turns quote statuses into display text and a next-step hint through one shared stage. Statuses
 * are matched without regard to case and with aliases, so "PendingReview" and "pending" both reach
 * the pending stage.
 */
package com.evneno.carrier

// The quote statuses the repository writes (PendingReview, adminStatus pending) and reads back
// after the platform's review and the shipper's choice; others are shown as they are.
private fun quoteStage(status: String): String = when (status.lowercase()) {
    "pending", "pendingreview" -> "pending"
    "approved", "approve" -> "approved"
    "selected", "carrierselected", "accepted" -> "selected"
    else -> ""
}

/**
 * An unknown status has stage "" and is shown as it is.
 */
fun quoteStatusText(language: AppLanguage, status: String): String = when (quoteStage(status)) {
    "pending" -> tr(language, "待平台审核", "Pending platform review", "На проверке платформы")
    "approved" -> tr(language, "平台已审核", "Approved by platform", "Одобрено платформой")
    "selected" -> tr(language, "货主已选择您", "The shipper chose you", "Грузоотправитель выбрал вас")
    else -> status
}

/**
 * An unknown status gives an empty hint, not the raw text.
 */
fun quoteNextStep(language: AppLanguage, status: String): String = when (quoteStage(status)) {
    "pending" -> tr(language, "审核通过后货主才能看到报价", "The shipper sees the quote once it is approved", "Грузоотправитель увидит ставку после одобрения")
    "approved" -> tr(language, "等待货主选择承运商", "Wait for the shipper to choose a carrier", "Дождитесь выбора перевозчика")
    "selected" -> tr(language, "请到运输任务准备取货", "Open Jobs and prepare the pickup", "Откройте рейсы и готовьтесь к забору")
    else -> ""
}
