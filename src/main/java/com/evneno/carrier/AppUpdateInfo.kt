/*
 * Holds app update details; every field defaults to zero, empty or false.
 */
package com.evneno.carrier

data class AppUpdateInfo(
    val versionCode: Int = 0,
    val versionName: String = "",
    val downloadUrl: String = "",
    val forceUpdate: Boolean = false,
    val releaseNotes: String = "",
)
