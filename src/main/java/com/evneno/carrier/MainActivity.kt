/*
 * Hosts the whole carrier UI: a language row, a screen row, a status message and one of three
 * screens. All of them read mutable state fields, so any write recomposes whatever reads it. Data
 * comes from three CarrierRepository watches opened in onStart and removed in onStop, which fill
 * loads, quotes and messages. loads feeds both the open-loads list and the jobs list, split by
 * whether the current user is the selected carrier. The screens act through repository calls, and
 * every result text goes through onMessage to the line under the tabs.
 */
package com.evneno.carrier

import android.content.Context
import android.location.LocationListener
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.firebase.firestore.ListenerRegistration

/**
 * The app: a language switch and the loads, my quotes and jobs screens over CarrierRepository,
 * whose watches run while the activity is started.
 */
class MainActivity : ComponentActivity() {
    /**
     * Set in onCreate before setContent, so onStart and every composable can use it; reading it
     * earlier throws.
     */
    private lateinit var repository: CarrierRepository
    /**
     * Empty until the first onStart. Each onStart replaces it with three new watches, which onStop
     * removes.
     */
    private var registrations = emptyList<ListenerRegistration>()
    /**
     * These are plain fields, not saved state. A recreated activity starts again in English, on
     * the loads screen, with empty lists.
     */
    private val language = mutableStateOf(AppLanguage.EN)
    /**
     * 0 is loads, 1 is my quotes, and any other value is jobs, matching the button order in the
     * second Choices row.
     */
    private val screen = mutableStateOf(0)
    /**
     * The latest result text from any action; a blank value hides the message line.
     */
    private val message = mutableStateOf("")
    private val loads = mutableStateOf(emptyList<FreightLoad>())
    private val quotes = mutableStateOf(emptyList<CarrierQuote>())
    private val messages = mutableStateOf(emptyList<ChatMessage>())
    /**
     * One shared callback, handed to the repository and to child components, so that every result
     * lands in the same line.
     */
    private val onMessage: (String) -> Unit = { message.value = it }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        repository = CarrierRepository(this)
        setContent {
            MaterialTheme {
                Column(Modifier.fillMaxSize().background(Color(0xFFF4F6FA)).padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The button index is the enum ordinal, so the labels follow
                    // AppLanguage.entries order and entries[index] maps a tap back to the
                    // language.
                    Choices(AppLanguage.entries.map { it.label }, language.value.ordinal) { language.value = AppLanguage.entries[it] }
                    val lang = language.value
                    Choices(listOf(tr(lang, "货源", "Loads", "Грузы"), tr(lang, "我的报价", "My quotes", "Мои ставки"), tr(lang, "运输任务", "Jobs", "Рейсы")), screen.value) { screen.value = it }
                    if (message.value.isNotBlank()) Text(message.value, color = Blue, fontWeight = FontWeight.Bold)
                    when (screen.value) {
                        0 -> LoadsScreen(lang)
                        1 -> QuotesScreen(lang)
                        else -> JobsScreen(lang)
                    }
                }
            }
        }
    }

    /**
     * Each watch pushes a whole new list into its state on every change and reports errors through
     * onMessage.
     */
    override fun onStart() {
        super.onStart()
        registrations = listOf(
            repository.watchOpenLoads({ loads.value = it }, onMessage),
            repository.watchMyQuotes({ quotes.value = it }, onMessage),
            repository.watchChatMessages({ messages.value = it }, onMessage),
        )
    }

    override fun onStop() {
        // Updates stop while the activity is hidden. The lists keep their last values until the
        // watches opened by the next onStart deliver again.
        registrations.forEach { it.remove() }
        super.onStop()
    }

    // A row of buttons of which one is chosen.
    @Composable
    private fun Choices(labels: List<String>, chosen: Int, onChoose: (Int) -> Unit) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Every button has weight 1f, so the labels share the row equally; the chosen index is
            // drawn blue with white text.
            labels.forEachIndexed { index, label ->
                Button(
                    { onChoose(index) },
                    Modifier.weight(1f),
                    colors = ButtonDefaults.buttonColors(containerColor = if (index == chosen) Blue else Color(0xFFE8EEF8))
                ) {
                    Text(label, color = if (index == chosen) Color.White else Dark, fontSize = 12.sp)
                }
            }
        }
    }

    @Composable
    private fun LoadsScreen(lang: AppLanguage) {
        // Remembered inside LoadsScreen, so switching to another screen drops it and the list
        // shows again on return.
        val open = remember { mutableStateOf<FreightLoad?>(null) }
        val load = open.value
        // An open load replaces the whole list with its quote form; Back or a successful submit
        // sets it to null.
        if (load != null) {
            QuoteForm(lang, load) { open.value = null }
            return
        }
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Loads where the current user is the selected carrier go to Jobs instead, so each
            // load appears on one screen only. Keying rows by id keeps them stable when the watch
            // delivers a new list.
            items(loads.value.filter { it.selectedCarrierId != repository.currentUserId() }, key = { it.id }) { item ->
                Card(Modifier.fillMaxWidth().clickable { open.value = item }, RoundedCornerShape(12.dp), CardDefaults.cardColors(containerColor = Color.White)) {
                    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.Top) {
                            RouteInfoBlock(lang, item.route, item.id)
                            StatusPill(lang, item.status)
                        }
                        Text(item.cargo, color = Muted)
                        Text("${tr(lang, "预算", "Budget", "Бюджет")}: ${item.budget} · ${tr(lang, "报价数", "Bids", "Ставок")}: ${item.bids}", color = Dark)
                    }
                }
            }
        }
    }

    @Composable
    private fun QuoteForm(lang: AppLanguage, load: FreightLoad, onClose: () -> Unit) {
        // Keyed on load.id, so opening a different load starts with empty fields and USD again.
        val amountValue = remember(load.id) { mutableStateOf("") }
        val currencyCode = remember(load.id) { mutableStateOf("USD") }
        val eta = remember(load.id) { mutableStateOf("") }
        val service = remember(load.id) { mutableStateOf("") }
        // first throws when nothing matches, so currencyCode must only ever hold a code from
        // quoteCurrencies.
        val currency = quoteCurrencies.first { it.code == currencyCode.value }
        // For example, amountValue " 1200 " with KZT gives "₸ 1200"; a blank amount gives an empty
        // string.
        val amount = if (amountValue.value.isBlank()) "" else "${currency.symbol} ${amountValue.value.trim()}"
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            item {
                Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.Top) {
                    RouteInfoBlock(lang, load.route, load.id)
                    Button(onClose) { Text(tr(lang, "返回", "Back", "Назад")) }
                }
            }
            item { QuoteCardItem(lang, amountValue, currency, amount, currencyCode)(this) }
            item { Field(tr(lang, "预计到达时间", "ETA", "Срок доставки"), eta.value, EtaUpdate(eta)) }
            item { Field(tr(lang, "服务说明", "Service", "Услуги"), service.value) { service.value = it } }
            item {
                Button({
                    // Built from the field values at the moment of the tap. Its id is "quote-"
                    // plus the current time in milliseconds, and its status always starts as
                    // PendingReview.
                    val quote = CarrierQuote(
                        id = "quote-${System.currentTimeMillis()}",
                        loadId = load.id,
                        route = load.route,
                        amount = amount,
                        amountValue = amountValue.value.trim(),
                        currencyCode = currency.code,
                        currencySymbol = currency.symbol,
                        eta = eta.value,
                        service = service.value,
                        status = "PendingReview"
                    )
                    repository.submitQuote(load, quote, null) { ok, result ->
                        onMessage(result)
                        // The result text is always shown. The form closes only on success, so a
                        // rejected quote stays open for correction and resending.
                        if (ok) onClose()
                    }
                }, Modifier.fillMaxWidth(), colors = ButtonDefaults.buttonColors(containerColor = Blue)) {
                    Text(tr(lang, "提交报价", "Submit quote", "Отправить ставку"))
                }
            }
        }
    }

    @Composable
    private fun QuotesScreen(lang: AppLanguage) {
        val list = quotes.value
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            if (list.isEmpty()) {
                item { QuotesEmptyContent(lang)(this) }
            } else {
                // Rows are built by index, and the key and content-type lambdas receive the same
                // list that the row content reads.
                items(list.size, key = ItemKeyAt(QuoteKey, list), contentType = ItemContentTypeAt(NoContentType, list)) {
                    QuotesItemContent(list, lang)(this, it)
                }
            }
        }
    }

    @Composable
    private fun JobsScreen(lang: AppLanguage) {
        val context: Context = this
        // The complement of LoadsScreen's filter: only the loads this carrier was chosen for.
        val jobs = loads.value.filter { it.selectedCarrierId == repository.currentUserId() }
        // All job-screen state is remembered here and resets when the user leaves Jobs. Returning
        // starts with locationReady false, and leaving disposes GpsUploads, which stops GPS
        // updates.
        val locationReady = remember { mutableStateOf(false) }
        val gpsJob = remember { mutableStateOf<FreightLoad?>(null) }
        val location = remember { mutableStateOf("") }
        val expandedJobIds = remember { mutableStateOf(emptySet<String>()) }
        val chatTextByLoad = remember { mutableStateOf(emptyMap<String, String>()) }
        val confirmProofJob = remember { mutableStateOf<FreightLoad?>(null) }
        val confirmProofAction = remember { mutableStateOf("") }
        // Must be set before a camera or gallery launch, because the launch results carry only an
        // image; upload reads the job and action from here.
        val targetJob = remember { mutableStateOf<FreightLoad?>(null) }
        val targetAction = remember { mutableStateOf("") }
        val cameraProofUri = remember { mutableStateOf<Uri?>(null) }
        // Uploads for targetJob with the last GPS text, or with the job's stored driverLocation
        // while no fix has arrived. It does nothing when no target is set.
        val upload = { uri: Uri ->
            targetJob.value?.let { job ->
                repository.updateShipment(job, location.value.ifBlank { job.driverLocation }, targetAction.value, uri) { _, result -> onMessage(result) }
            }
        }
        // Declared first so that the result callback can pass this same launcher to
        // EnableLocationClick.
        lateinit var locationPermission: ManagedActivityResultLauncher<String, Boolean>
        // After a grant the click logic runs again at once, so the user need not press the button
        // twice. A denial leaves locationReady false.
        locationPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) EnableLocationClick(jobs, context, onMessage, lang, locationPermission, gpsJob, locationReady)()
        }
        // TakePicture reports only success, so cameraProofUri must hold the file the camera was
        // launched with. A cancelled or failed shot uploads nothing.
        val proofCamera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { saved ->
            cameraProofUri.value?.takeIf { saved }?.let(upload)
        }
        // GetContent gives null when the user backs out, and then nothing is uploaded.
        val proofPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri -> uri?.let(upload) }
        // Called on every recomposition, but its effect restarts only when locationReady or the
        // GPS job's id changes.
        GpsUploads(locationReady, gpsJob.value, location)
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            item { LocationCardItem(locationReady, lang, jobs, context, onMessage, locationPermission, gpsJob)(this) }
            items(jobs, key = { it.id }) { load ->
                Card(shape = RoundedCornerShape(12.dp), colors = CardDefaults.cardColors(containerColor = Color.White)) {
                    // Origin and destination each join their non-blank parts with spaces. For
                    // example, country "A", city "" and address "B" give "A B".
                    JobsScreenCardContent(
                        lang, load, load.id in expandedJobIds.value, messages.value.filter { it.loadId == load.id },
                        chatTextByLoad.value[load.id].orEmpty(),
                        listOf(load.originCountry, load.originCity, load.originDetailAddress).filter { it.isNotBlank() }.joinToString(" "),
                        listOf(load.destinationCountry, load.destinationCity, load.destinationDetailAddress).filter { it.isNotBlank() }.joinToString(" "),
                        expandedJobIds, context, onMessage, locationReady, confirmProofJob, confirmProofAction, proofCamera,
                        targetJob, targetAction, cameraProofUri, proofPicker, chatTextByLoad, repository
                    )(this)
                }
            }
        }
    }

    // While location is on and a job is under way, each GPS fix is uploaded for that job.
    @Composable
    private fun GpsUploads(locationReady: MutableState<Boolean>, job: FreightLoad?, location: MutableState<String>) {
        // Turning location on or off, or moving to another job, disposes the old listener and
        // registers a new one. The same job with changed fields keeps the listener, which still
        // holds the older job object.
        DisposableEffect(locationReady.value, job?.id) {
            val manager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
            // Every fix replaces the shown location text, e.g. "43.25, 76.95", and uploads it for
            // the job.
            val listener = LocationListener { fix ->
                location.value = "${fix.latitude}, ${fix.longitude}"
                if (job != null) repository.uploadGpsLocation(job, fix.latitude, fix.longitude, UploadGpsResultHandler(onMessage))
            }
            // EnableLocationClick sets locationReady only once the permission is granted.
            if (locationReady.value && job != null) {
                // Asks for a GPS fix about every 30 s with no distance minimum. Fixes arrive on
                // the main looper, where the Compose state above is written.
                manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 30_000L, 0f, listener, mainLooper)
            }
            // Runs when a key changes and when GpsUploads leaves composition.
            onDispose { manager.removeUpdates(listener) }
        }
    }
}
