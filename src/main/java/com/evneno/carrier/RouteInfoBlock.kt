/*
 * Stacks the route above the order id at the left of a row.
 */
package com.evneno.carrier

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The route and the order id, taking the row's free width so the amount beside it stays whole.
 */
@Composable
fun RowScope.RouteInfoBlock(language: AppLanguage, route: String, loadId: String) {
    // weight(1f) gives the column only the space the other children leave, so a long route wraps
    // instead of pushing them out.
    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(route, color = Dark, fontWeight = FontWeight.Bold)
        // The id is shown as it is, after a localized label.
        Text("${tr(language, "订单编号", "Order ID", "Номер заказа")}: $loadId", color = Muted, fontSize = 12.sp)
    }
}
