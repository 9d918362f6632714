/*
 * The location card's click, written as a () -> Unit object. It can be passed straight to Button,
 * and JobsScreen's permission callback invokes it again after a grant. Each invoke checks the
 * permission, then the location service. Only when both pass does it write the two shared states
 * that start GPS uploads.
 */
package com.evneno.carrier

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat

/**
 * The location card's button: asks for the permission first, then needs the phone's location
 * service; once both are there, location is on and GPS follows the first job still under way.
 */
internal class EnableLocationClick(
    private val jobs: List<FreightLoad>,
    private val context: Context,
    private val onMessage: (String) -> Unit,
    private val language: AppLanguage,
    private val locationPermission: ManagedActivityResultLauncher<String, Boolean>,
    private val gpsJob: MutableState<FreightLoad?>,
    private val locationReady: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Without fine location permission it asks and stops. After a grant, the result callback
        // runs a new instance, which then reaches the service check.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            locationPermission.launch(Manifest.permission.ACCESS_FINE_LOCATION)
            return
        }
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        if (!LocationManagerCompat.isLocationEnabled(manager)) {
            onMessage(tr(language, "请打开手机定位服务", "Turn on the phone's location service", "Включите службу геолокации телефона"))
            return
        }
        locationReady.value = true
        // Matching ignores case and takes the first job in list order. If no job is under way,
        // gpsJob becomes null and no updates are requested.
        gpsJob.value = jobs.firstOrNull { it.status.lowercase() in listOf("carrierselected", "awaitingpickup", "intransit") }
    }
}
