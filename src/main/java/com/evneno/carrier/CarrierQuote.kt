/*
 * Holds one quote for a load; id, loadId, route, amount, eta, service and status must be given,
 * and the other fields default.
 */
package com.evneno.carrier

data class CarrierQuote(
    val id: String,
    val loadId: String,
    val route: String,
    val amount: String,
    val amountValue: String = "",
    val currencyCode: String = "USD",
    val currencySymbol: String = "USD",
    val finalAmount: String = "",
    val eta: String,
    val service: String,
    val status: String,
    val createdAtMs: Long = 0,
)
