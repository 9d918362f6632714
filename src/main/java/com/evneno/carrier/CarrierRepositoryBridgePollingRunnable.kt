/*
 * Runs the poll on a new background thread each time, then reschedules itself through the handler
 * until the shared stop flag is set.
 */
package com.evneno.carrier

import android.os.Handler
import java.util.concurrent.atomic.AtomicBoolean

internal class CarrierRepositoryBridgePollingRunnable(
    private val stopped: AtomicBoolean,
    private val handler: Handler,
    private val intervalMs: Long,
    private val poll: () -> Unit,
) : Runnable {
    override fun run() {
        if (stopped.get()) return
        Thread {
            // A poll that throws is swallowed, so the next run is still posted.
            runCatching { poll() }
            handler.postDelayed(this, intervalMs)
        }.start()
    }
}
