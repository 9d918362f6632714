/*
 * Returns one of three texts for the language. The when has no else, so a new AppLanguage entry
 * fails to compile until it is handled here.
 */
package com.evneno.carrier

/**
 * Picks the text for the chosen language; callers pass it in Chinese, English and Russian.
 */
fun tr(language: AppLanguage, zh: String, en: String, ru: String): String = when (language) {
    AppLanguage.ZH -> zh
    AppLanguage.EN -> en
    AppLanguage.RU -> ru
}
