/*
 * Renders a card for entering a quote price and choosing its currency. The price field writes
 * every edit straight into amountValue, and each currency button writes its code into
 * currencyCode. Both states belong to the caller, who reads them back, and the card keeps no state
 * of its own. The highlighted button is the one whose code equals currencyCode.value, so the
 * selection always follows that shared state. The currency caption and the summary line use
 * selectedCurrency and amount exactly as they were passed in.
 */
package com.evneno.carrier

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class QuoteCardItem(
    private val language: AppLanguage,
    private val amountValue: MutableState<String>,
    private val selectedCurrency: CurrencyOption,
    private val amount: String,
    private val currencyCode: MutableState<String>
) {
    /**
     * Draws the whole card on each call; the scope argument is accepted so the card can be called
     * from a lazy list item.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Card(colors = CardDefaults.cardColors(containerColor = Color.White), shape = RoundedCornerShape(12.dp)) {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text(tr(language, "报价金额", "Quote amount", "Сумма ставки"), color = Dark, fontWeight = FontWeight.Bold)
                // Keying remember on amountValue keeps the same callback across recompositions,
                // and the callback is rebuilt only if a different state object is passed in.
                Field(
                    tr(language, "填写价格", "Enter price", "Введите цену"),
                    amountValue.value,
                    remember(amountValue) { { value: String -> amountValue.value = value } }
                )
                Text(tr(language, "选择货币", "Select currency", "Выберите валюту"), color = Muted, fontSize = 12.sp)
                // Lays out the currencies two per row, so five options give rows of 2, 2 and 1.
                quoteCurrencies.chunked(2).forEach { chunk ->
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        // Each click lambda is remembered per currencyCode and option pair; both
                        // the container and text colours change when option.code matches the
                        // current code.
                        chunk.forEach { option ->
                            Button(
                                onClick = remember(currencyCode, option) { { currencyCode.value = option.code } },
                                colors = ButtonDefaults.buttonColors(containerColor = if (currencyCode.value == option.code) Blue else Color(0xFFE8EEF8)),
                                modifier = Modifier.weight(1f).height(42.dp)
                            ) {
                                Text(option.code, color = if (currencyCode.value == option.code) Color.White else Dark)
                            }
                        }
                        // Fill the last row with empty cells so buttons keep equal width
                        repeat(2 - chunk.size) { Box(Modifier.weight(1f)) }
                    }
                }
                // Shows the constructor's selectedCurrency, not the code in currencyCode.
                Text(currencyName(language, selectedCurrency), color = Muted, fontSize = 12.sp)
                // Prints the constructor's amount, or a prompt when it is empty or only
                // whitespace; edits typed into the field appear here only once the caller passes a
                // new amount.
                Text(
                    "${tr(language, "将提交", "Will submit", "Будет отправлено")}: " + amount.ifBlank { tr(language, "请填写金额", "Enter an amount", "Введите сумму") },
                    color = Blue,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}
