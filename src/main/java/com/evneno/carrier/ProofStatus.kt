package com.evneno.carrier

/**
 * The proof statuses the repository writes ("Uploaded", "Not uploaded") in the chosen language.
 */
fun proofStatus(language: AppLanguage, status: String): String = when (status) {
    "Uploaded" -> tr(language, "已上传", "Uploaded", "Загружено")
    "Not uploaded" -> tr(language, "未上传", "Not uploaded", "Не загружено")
    else -> status
}
