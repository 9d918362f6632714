package com.evneno.carrier

/**
 * A user who signed up with this carrier's referral code. Every field defaults.
 */
data class ReferralUser(
    val id: String = "",
    val email: String = "",
    val role: String = "",
    val accountStatus: String = "",
    val verificationStatus: String = "",
)
