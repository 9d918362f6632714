/*
 * Picks one localized next-step line for a carrier's job from the load status and proof statuses,
 * and shows it in bold red. The when takes the first branch that matches, so the order of the
 * branches decides the result.
 */
package com.evneno.carrier

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/**
 * One line with the carrier's next step for the load, from its status and proofs: pickup proof
 * once the shipper paid the deposit, delivery proof in transit, then the platform's review.
 */
@Composable
fun CarrierActionReminder(language: AppLanguage, load: FreightLoad) {
    // Status matching ignores case, so "awaitingpickup" also counts as before pickup.
    val beforePickup = load.status.equals("CarrierSelected", true) || load.status.equals("AwaitingPickup", true)
    val text = when {
        // This is checked before the pickup branch. Before pickup, any payment proof status other
        // than Uploaded, including an empty one, keeps the carrier waiting.
        beforePickup && !load.shipperPaymentProofStatus.equals("Uploaded", true) ->
            tr(language, "下一步：等待货主支付定金", "Next: wait for the shipper's deposit", "Далее: дождитесь депозита грузоотправителя")
        beforePickup -> tr(language, "下一步：取货并上传取货凭证", "Next: pick up the cargo and upload pickup proof", "Далее: заберите груз и загрузите подтверждение забора")
        // InTransit with delivery proof Uploaded falls to the review line. So do statuses that
        // match no branch, such as Delivered.
        load.status.equals("InTransit", true) && !load.deliveryProofStatus.equals("Uploaded", true) ->
            tr(language, "下一步：送达后上传送达凭证", "Next: deliver and upload delivery proof", "Далее: доставьте груз и загрузите подтверждение доставки")
        load.status.equals("Completed", true) -> tr(language, "订单已完成", "Order completed", "Заказ завершён")
        else -> tr(language, "下一步：等待平台审核与结算", "Next: wait for platform review and settlement", "Далее: дождитесь проверки платформы и расчёта")
    }
    // Every step is shown in the same bold red.
    Text(text, color = Red, fontWeight = FontWeight.Bold)
}
