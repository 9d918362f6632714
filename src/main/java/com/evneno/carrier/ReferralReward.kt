package com.evneno.carrier

/**
 * Points this carrier earned from a referred user's order. Every field defaults.
 */
data class ReferralReward(
    val id: String = "",
    val sourceUserId: String = "",
    val sourceRole: String = "",
    val orderId: String = "",
    val points: Double = 0.0,
    val orderAmount: Double = 0.0,
    val status: String = "",
)
