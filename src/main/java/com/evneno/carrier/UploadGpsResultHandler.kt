/*
 * Forwards each upload result string to a message callback, ignoring the success flag.
 */
package com.evneno.carrier

internal class UploadGpsResultHandler(
    private val onMessage: (String) -> Unit
) : (Boolean, String) -> Unit {
    override fun invoke(success: Boolean, result: String) {
        onMessage(result)
    }
}
