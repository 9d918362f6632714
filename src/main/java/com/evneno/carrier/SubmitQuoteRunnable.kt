/*
 * Wraps one call of CarrierRepository.submitQuoteForLoad in a Runnable, so it can be handed to
 * anything that runs Runnables. All values are fixed at construction, and a later run uses the
 * values captured then. handler, stopped and callback pass through unchanged.
 */
package com.evneno.carrier

import android.net.Uri
import android.os.Handler
import java.util.concurrent.atomic.AtomicBoolean

// Captures its arguments and hands them to submitQuoteForLoad when run.
class SubmitQuoteRunnable(
    val repository: CarrierRepository,
    val loadId: String,
    val uri: Uri,
    val route: String,
    val amount: String,
    val amountValue: String,
    val currencyCode: String,
    val currencySymbol: String,
    val finalAmount: String,
    val eta: String,
    val handler: Handler,
    val stopped: AtomicBoolean,
    val callback: (Boolean, String) -> Unit,
) : Runnable {
    /**
     * Each run makes a new call with the same arguments.
     */
    override fun run() {
        // Passes every field to submitQuoteForLoad by position. Most are Strings, so swapping two
        // here would still compile but send values to the wrong parameters.
        repository.submitQuoteForLoad(
            loadId,
            uri,
            route,
            amount,
            amountValue,
            currencyCode,
            currencySymbol,
            finalAmount,
            eta,
            handler,
            stopped,
            callback,
        )
    }
}
