/*
 * Draws the location card of the jobs list as an object that is invoked inside a LazyColumn item,
 * as in LocationCardItem(...)(this). It keeps no state of its own. locationReady and gpsJob are
 * the same MutableStates that JobsScreen remembers and GpsUploads watches. EnableLocationClick
 * writes them, and this card reads locationReady to choose its colours, its message and whether
 * the button shows. Every value arrives through the constructor.
 */
package com.evneno.carrier

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Location status card in the jobs list; offers a button to enable location while it is off.
internal class LocationCardItem(
    private val locationReady: MutableState<Boolean>,
    private val language: AppLanguage,
    private val jobs: List<FreightLoad>,
    private val context: Context,
    private val onMessage: (String) -> Unit,
    private val locationPermission: ManagedActivityResultLauncher<String, Boolean>,
    private val gpsJob: MutableState<FreightLoad?>
) {
    /**
     * JobsScreen builds a new instance on each recomposition, so jobs, language and the other
     * constructor values are always the current ones.
     */
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // Reading locationReady.value during composition makes this card recompose whenever the
        // flag changes, switching the green or red background, the message and the button
        // together.
        Card(shape = RoundedCornerShape(12.dp), colors = CardDefaults.cardColors(containerColor = if (locationReady.value) Color(0xFFE8F7EF) else Color(0xFFFFF1F0))) {
            // 14 dp inside the card and 8 dp between the message and the button.
            Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // tr takes the Chinese, English and Russian texts in that order; the text color
                // follows the same flag.
                Text(text = if (locationReady.value) tr(language, "定位已开启：运输中必须保持开启", "Location is on: keep it enabled during transport", "Геолокация включена: держите ее включенной во время рейса") else tr(language, "运输中必须开启定位权限和手机定位服务", "Location permission and phone location service are required during transport", "Во время рейса требуется разрешение и служба геолокации"), color = if (locationReady.value) Green else Red, fontWeight = FontWeight.Bold)
                // The button exists only while location is off and disappears on the first
                // recomposition after the flag turns true.
                if (!locationReady.value) {
                    // Each recomposition builds a new click handler with the current jobs list and
                    // the same shared gpsJob and locationReady states.
                    Button(onClick = EnableLocationClick(jobs,context,onMessage,language,locationPermission,gpsJob,locationReady), modifier = Modifier.fillMaxWidth(), colors = ButtonDefaults.buttonColors(containerColor = Red)) { EnableLocationLabel(language) }
                }
            }
        }
    }
}
