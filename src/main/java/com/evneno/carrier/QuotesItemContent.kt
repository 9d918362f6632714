/*
 * Renders one quote as a card for the quote at a lazy-list index. It first settles the amount
 * label, then shows route info and amount side by side, followed by ETA, service, status and
 * next-step lines built from the quote's status.
 */
package com.evneno.carrier

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class QuotesItemContent(
    private val items: List<CarrierQuote>,
    private val language: AppLanguage
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // Indexing throws if index is outside the list, so callers must pass indexes within its
        // size.
        val quote = items[index]
        // A non-blank preformatted amount wins; otherwise the label is built from its parts.
        val quoteAmount = quote.amount.ifBlank {
            if (quote.amountValue.isNotBlank()) {
                "${quote.currencySymbol.ifBlank { quote.currencyCode }} ${quote.amountValue}".trim()
            } else {
                // Fallback label used when neither form of the amount is present.
                tr(language, "金额未记录", "Amount not recorded", "Сумма не указана")
            }
        }
        Card(
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(containerColor = Color.White)
        ) {
            Column(
                Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // SpaceBetween pushes the amount to the right edge, opposite the route block.
                Row(
                    Modifier.fillMaxWidth(),
                    Arrangement.SpaceBetween,
                    Alignment.Top
                ) {
                    RouteInfoBlock(language, quote.route, quote.loadId)
                    Text(quoteAmount, color = Blue, fontWeight = FontWeight.Bold)
                }
                Text(quote.eta, color = Muted)
                Text(quote.service, color = Muted)
                Text(quoteStatusText(language, quote.status), color = Green, fontWeight = FontWeight.Bold)
                Text(quoteNextStep(language, quote.status), color = Muted, fontSize = 12.sp)
            }
        }
    }
}
