/*
 * Lists the app's selectable languages, each with its display label.
 */
package com.evneno.carrier

enum class AppLanguage(val label: String) {
    ZH("中文"),
    EN("English"),
    RU("Русский")
}
