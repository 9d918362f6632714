/*
 * Stores each string it is called with into the ETA state.
 */
package com.evneno.carrier

import androidx.compose.runtime.MutableState

class EtaUpdate(
    private val eta: MutableState<String>
) : (String) -> Unit {
    override fun invoke(current: String) {
        eta.value = current
    }
}
