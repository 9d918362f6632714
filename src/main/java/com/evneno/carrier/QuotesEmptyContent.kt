/*
 * Renders one muted line of text, chosen by passing the given language to tr along with Chinese,
 * English and Russian versions of the message.
 */
package com.evneno.carrier

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

class QuotesEmptyContent(private val language: AppLanguage) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        Text(tr(language, "暂无报价。请选择货源并提交第一个报价。", "No quotes yet. Select a load and submit your first offer.", "Ставок пока нет. Выберите груз и отправьте первое предложение."), color = Muted)
    }
}
