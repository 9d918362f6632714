/*
 * Renders the body of one freight load's card: a header with order ID, creation time, addresses
 * and status pill, a button that toggles the load's id in the shared expanded set and, only when
 * expanded, cargo and proof details, the pickup and delivery proof buttons and the order chat.
 * Proof capture takes two steps: a button click puts the load and an action string ("pickup" or
 * "delivery") into confirmProofJob and confirmProofAction, which opens a ProofChoiceCard under the
 * matching button. Choosing camera or gallery copies them into targetJob and targetAction, clears
 * the confirm state and launches proofCamera or proofPicker. Chat drafts live in chatTextByLoad
 * keyed by load id; this card receives its own draft as chatText and writes edits back into that
 * map.
 */
package com.evneno.carrier

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import java.io.File

/**
 * Card body for one load, invoked with the Card's ColumnScope. The MutableState parameters are
 * shared with the rest of the screen, so writes here change what every card shows.
 */
class JobsScreenCardContent(
    private val language: AppLanguage,
    private val load: FreightLoad,
    private val isExpanded: Boolean,
    private val messagesForLoad: List<ChatMessage>,
    private val chatText: String,
    private val origin: String,
    private val destination: String,
    private val expandedJobIds: MutableState<Set<String>>,
    private val context: Context,
    private val onMessage: (String) -> Unit,
    private val locationReady: MutableState<Boolean>,
    private val confirmProofJob: MutableState<FreightLoad?>,
    private val confirmProofAction: MutableState<String>,
    private val proofCamera: ManagedActivityResultLauncher<Uri, Boolean>,
    private val targetJob: MutableState<FreightLoad?>,
    private val targetAction: MutableState<String>,
    private val cameraProofUri: MutableState<Uri?>,
    private val proofPicker: ManagedActivityResultLauncher<String, Uri?>,
    private val chatTextByLoad: MutableState<Map<String, String>>,
    private val repository: CarrierRepository,
) {
    @Composable
    operator fun invoke(cardScope: ColumnScope) {
                        // Outer column for the card body; every child below stacks with 8dp gaps,
                        // left-aligned.
                        Column(
                            modifier = Modifier.padding(16.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                            horizontalAlignment = Alignment.Start
                        ) {
                        Text("${tr(language, "订单编号", "Order ID", "Номер заказа")}: ${load.id}", color = Dark, fontWeight = FontWeight.Bold)
                        Text(formatOrderCreatedTime(language, load.createdAtMs), color = Muted, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                            // weight(1f) gives the address column all width the pill does not
                            // need, so long addresses wrap instead of pushing StatusPill off the
                            // right edge.
                            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
                                Text("${tr(language, "启运地址", "Origin address", "Адрес отправления")}: $origin", color = Dark, fontWeight = FontWeight.Bold)
                                // A blank destination shows the localized "Not set" text, while
                                // origin is printed as given even when blank.
                                Text("${tr(language, "目标地址", "Destination address", "Адрес назначения")}: ${destination.ifBlank { tr(language, "未填写", "Not set", "Не указано") }}", color = Dark, fontWeight = FontWeight.Bold)
                            }
                            StatusPill(language, load.status)
                        }
                        Button({
                            // isExpanded is the value captured when this card was built, so the
                            // click removes or adds this id from the current set; e.g. {"A"} with
                            // collapsed load "B" becomes {"A","B"}, and a second add would be
                            // harmless because sets hold no duplicates.
                            expandedJobIds.value = if (isExpanded) expandedJobIds.value - load.id else expandedJobIds.value + load.id
                        }, Modifier.fillMaxWidth(), colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFE8EEF8))) {
                            Text(if (isExpanded) tr(language, "收起", "Collapse", "Свернуть") else tr(language, "详情", "Details", "Детали"))
                        }
                        // Everything below exists only for expanded cards, so a proof choice left
                        // open in confirmProofJob disappears on collapse and comes back when the
                        // card is expanded again.
                        if (isExpanded) {
                            CarrierActionReminder(language, load)
                            Text(load.cargo, color = Muted)
                            ProofImagePreview(language, tr(language, "货物照片，请核对后取货", "Cargo photo, verify before pickup", "Фото груза, проверьте перед забором"), load.cargoPhotoImageBase64)
                            Text("${tr(language, "运输状态", "Shipment", "Статус")}: ${load.shipmentStatus.ifBlank { tr(language, "已选择承运商", "Carrier selected", "Перевозчик выбран") }}", color = Blue, fontWeight = FontWeight.Bold)
                            // Coordinates are plain strings; the line appears only when both are
                            // non-blank, so a lone latitude is never printed.
                            if (load.driverLat.isNotBlank() && load.driverLng.isNotBlank()) {
                                Text("${tr(language, "实时位置", "Live location", "Текущее местоположение")}: ${load.driverLat}, ${load.driverLng}", color = Green, fontWeight = FontWeight.Bold)
                            }
                            Text("${tr(language, "取货凭证", "Pickup proof", "Подтверждение забора")}: ${proofStatus(language, load.pickupProofStatus)} · ${tr(language, "送达凭证", "Delivery proof", "Подтверждение доставки")}: ${proofStatus(language, load.deliveryProofStatus)}", color = Muted, fontSize = 12.sp)
                            ProofImagePreview(language, tr(language, "取货凭证照片", "Pickup proof photo", "Фото забора"), load.pickupProofImageBase64)
                            ProofImagePreview(language, tr(language, "送达凭证照片", "Delivery proof photo", "Фото доставки"), load.deliveryProofImageBase64)
                            // Shown once the platform has completed the order, not on the
                            // carrier's own delivery proof.
                            if (load.status.equals("Completed", true)) {
                                // Light green box that reports platform completion, apart from the
                                // delivery proof line above.
                                Card(shape = RoundedCornerShape(10.dp), colors = CardDefaults.cardColors(containerColor = Color(0xFFE8F7EF))) {
                                    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                        Text(tr(language, "运输订单已完成", "Shipment delivered", "Перевозка завершена"), fontWeight = FontWeight.Bold, color = Dark)
                                        Text(tr(language, "货主已完成最终金额支付并上传凭证。", "Shipper paid the final amount and uploaded proof.", "Грузоотправитель оплатил окончательную сумму и загрузил подтверждение."), color = Muted, fontSize = 12.sp)
                                    }
                                }
                            }
                            // Both parts are compared case-insensitively: status must be
                            // CarrierSelected or AwaitingPickup, and the shipper payment proof
                            // must read "Uploaded". E.g. "awaitingpickup" with "uploaded" gives
                            // true, while "InTransit" gives false whatever the payment status.
                            val buttonEnabled = (load.status.equals("CarrierSelected", true) || load.status.equals("AwaitingPickup", true)) && load.shipperPaymentProofStatus.equals("Uploaded", true)
                            // Shipper has paid, but the pickup proof is still missing
                            val needsPickupPaymentWarning = buttonEnabled && !load.pickupProofStatus.equals("Uploaded", true)
                            // Checks run in order: payment first, then location, and only then is
                            // the choice opened. Because confirmProofJob holds a single load,
                            // opening it here replaces any choice open on another card.
                            Button({
                                if (!buttonEnabled) {
                                    onMessage(tr(language, "等待货主支付定金", "Waiting for shipper deposit", "Ожидание оплаты депозита"))
                                    return@Button
                                }
                                if (!locationReady.value) {
                                    onMessage(tr(language, "请先开启定位", "Turn on location first", "Сначала включите геолокацию"))
                                    return@Button
                                }
                                confirmProofJob.value = load
                                confirmProofAction.value = "pickup"
                            }, modifier = Modifier.fillMaxWidth(), colors = ButtonDefaults.buttonColors(containerColor = if (needsPickupPaymentWarning) Red else Blue)) {
                                // The label follows buttonEnabled, which the click handler above
                                // checks before locationReady.
                                Text(when {
                                    // The warning case is tested first because it implies
                                    // buttonEnabled. E.g. enabled with pickupProofStatus "Pending"
                                    // gives the red warning label; once it reads "Uploaded" while
                                    // status is still AwaitingPickup, the blue plain label shows.
                                    needsPickupPaymentWarning -> tr(language, "⚠ 货主已支付定金“上传拍照凭证”", "⚠ Shipper paid deposit - upload photo proof", "⚠ Грузоотправитель оплатил депозит - загрузите фото подтверждение")
                                    buttonEnabled -> tr(language, "上传拍照凭证", "Upload photo proof", "Загрузить фото подтверждение")
                                    else -> tr(language, "等待货主支付定金", "Waiting for shipper deposit", "Ожидание оплаты депозита")
                                })
                            }
                            // Read once into a local so the id test below does not need a second
                            // state read.
                            val pickupConfirm = confirmProofJob.value
                            // Matching by id rather than by the object lets the choice survive a
                            // refreshed FreightLoad with the same id; a null confirmProofJob
                            // yields a null id that never equals load.id.
                            if (pickupConfirm?.id == load.id && confirmProofAction.value == "pickup") {
                                // In each callback targetJob is copied from confirmProofJob before
                                // confirmProofJob is cleared; reversing that order would store
                                // null as the target.
                                ProofChoiceCard(
                                    language = language,
                                    isPickup = true,
                                    onTakePhoto = {
                                        FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", File(context.cacheDir, "proof-${System.currentTimeMillis()}.jpg"))
                                        .also { uri ->
                                            targetJob.value = confirmProofJob.value
                                            // The action string tells whoever reads targetAction
                                            // after the camera or picker returns which proof the
                                            // image belongs to.
                                            targetAction.value = "pickup"
                                            // The URI is kept in shared state because the camera
                                            // launcher only returns a Boolean, not the file
                                            // location. The millisecond timestamp gives each
                                            // capture a new cache file. The
                                            // "<packageName>.fileprovider" authority must match a
                                            // FileProvider declared for the app.
                                            cameraProofUri.value = uri
                                            // The camera writes the photo into the content URI
                                            // passed here.
                                            proofCamera.launch(uri)
                                        }
                                        confirmProofJob.value = null
                                        confirmProofAction.value = ""
                                    },
                                    onChooseGallery = {
                                        targetJob.value = confirmProofJob.value
                                        targetAction.value = "pickup"
                                        proofPicker.launch("image/*")
                                        confirmProofJob.value = null
                                        confirmProofAction.value = ""
                                    },
                                    onCancel = {
                                        confirmProofJob.value = null
                                        confirmProofAction.value = ""
                                    },
                                )
                            }
                            // Delivery proof opens only for InTransit or Delivered
                            // (case-insensitive), without the payment test used for pickup.
                            // Location is checked only inside those statuses, so other statuses
                            // always get the pickup-first message.
                            Button({
                                if (load.status.equals("InTransit", true) || load.status.equals("Delivered", true)) {
                                    if (!locationReady.value) {
                                        onMessage(tr(language, "请先开启定位", "Turn on location first", "Сначала включите геолокацию"))
                                        return@Button
                                    }
                                    confirmProofJob.value = load
                                    confirmProofAction.value = "delivery"
                                } else onMessage(tr(language, "请先上传取货凭证并开始运输", "Upload pickup proof and start transit first", "Сначала загрузите подтверждение забора и начните перевозку"))
                            }, modifier = Modifier.fillMaxWidth(), colors = ButtonDefaults.buttonColors(containerColor = Green)) {
                                // The label uses the same status test as the click handler, so it
                                // shows "Upload pickup proof first" exactly when a click would be
                                // refused.
                                Text(
                                    if (load.status.equals("InTransit", true) || load.status.equals("Delivered", true)) tr(language, "上传送达凭证", "Upload delivery proof", "Загрузить подтверждение доставки")
                                    else tr(language, "先上传取货凭证", "Upload pickup proof first", "Сначала загрузите подтверждение забора")
                                )
                            }
                            // Same confirm pattern as pickup. Since confirmProofAction holds one
                            // string, at most one of the two choice cards can be open for this
                            // load.
                            val deliveryConfirm = confirmProofJob.value
                            if (deliveryConfirm?.id == load.id && confirmProofAction.value == "delivery") {
                                ProofChoiceCard(
                                    language = language,
                                    isPickup = false,
                                    onTakePhoto = {
                                        FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", File(context.cacheDir, "proof-${System.currentTimeMillis()}.jpg"))
                                        .also { uri ->
                                            targetJob.value = confirmProofJob.value
                                            // Marks the target as a delivery proof so the later
                                            // result is not taken for the pickup one.
                                            targetAction.value = "delivery"
                                            // Kept for the same reason as in the pickup case: the
                                            // camera result carries no URI.
                                            cameraProofUri.value = uri
                                            // A new timestamped file is created on every tap, even
                                            // if an earlier capture was cancelled.
                                            proofCamera.launch(uri)
                                        }
                                        confirmProofJob.value = null
                                        confirmProofAction.value = ""
                                    },
                                    onChooseGallery = {
                                        targetJob.value = confirmProofJob.value
                                        targetAction.value = "delivery"
                                        proofPicker.launch("image/*")
                                        confirmProofJob.value = null
                                        confirmProofAction.value = ""
                                    },
                                    onCancel = {
                                        confirmProofJob.value = null
                                        confirmProofAction.value = ""
                                    },
                                )
                            }
                            Text(tr(language, "订单对话", "Order chat", "Чат заказа"), color = Dark, fontWeight = FontWeight.Bold)
                            // An empty list shows a placeholder rather than leaving the heading
                            // without lines below it.
                            if (messagesForLoad.isEmpty()) {
                                Text(tr(language, "暂无消息", "No messages yet", "Сообщений пока нет"), color = Muted, fontSize = 12.sp)
                            } else {
                                // Messages are shown in list order; only senderRole exactly
                                // "carrier" (case-sensitive) is coloured blue, and all other roles
                                // show in dark text.
                                messagesForLoad.forEach { msg ->
                                    Text("${msg.senderName}: ${msg.text}", color = if (msg.senderRole == "carrier") Blue else Dark, fontSize = 12.sp)
                                }
                            }
                            // Each edit replaces this load's entry in the map (map + pair
                            // overwrites an existing key). The field then shows chatText, which is
                            // read from that map when the card is built, so drafts for other loads
                            // are left as they are.
                            Field(tr(language, "输入消息", "Type message", "Введите сообщение"), chatText) { value ->
                                chatTextByLoad.value = chatTextByLoad.value + (load.id to value)
                            }
                            // Sending uses chatText as captured when this card was built, which is
                            // the draft the field is showing.
                            Button({
                                // Whitespace-only input is never sent, and the draft stays as
                                // typed.
                                val clean = chatText.trim()
                                if (clean.isNotBlank()) {
                                    // sendMessage writes the carrier's role and name, which decide
                                    // the blue colouring when the chat is shown.
                                    repository.sendMessage(load, clean) { ok, result ->
                                        // The draft is removed only once the message is sent, so
                                        // the text stays in the field until then.
                                        if (ok) chatTextByLoad.value = chatTextByLoad.value - load.id
                                        // The result text is passed on whether or not sending
                                        // worked, so a failure message is shown while the draft
                                        // stays in place for a retry.
                                        onMessage(result)
                                    }
                                }
                            }, modifier = Modifier.fillMaxWidth(), colors = ButtonDefaults.buttonColors(containerColor = Blue)) {
                                // The Send button stays clickable even when the field is empty;
                                // blank input is dropped inside the handler instead.
                                Text(tr(language, "发送", "Send", "Отправить"))
                            }
                        }
                        }
    }
}
