/*
 * Holds one chat message on a load; every field defaults to an empty string.
 */
package com.evneno.carrier

data class ChatMessage(
    val id: String = "",
    val loadId: String = "",
    val senderRole: String = "",
    val senderName: String = "",
    val text: String = "",
)
