/*
 * Holds one freight load as an immutable value: listing details, cargo dimensions, origin and
 * destination, then carrier choice, shipment, proof and rating fields, all as plain strings except
 * the bid count and creation time.
 */
package com.evneno.carrier

/**
 * Only the first seven parameters are required; the rest default to empty text, "pending", "Not
 * uploaded" or 0L. As a data class, equality compares every field, including the Base64 image
 * strings, and copy() produces updated loads.
 */
data class FreightLoad(
    val id: String,
    val route: String,
    val cargo: String,
    val pickup: String,
    val budget: String,
    val status: String,
    val bids: Int,
    val cargoName: String = "",
    val weightKg: String = "",
    val distanceKm: String = "",
    val lengthCm: String = "",
    val widthCm: String = "",
    val heightCm: String = "",
    val pieces: String = "",
    val packageType: String = "",
    val volumeCbm: String = "",
    val originCountry: String = "",
    val originCity: String = "",
    val originDetailAddress: String = "",
    val destinationCountry: String = "",
    val destinationCity: String = "",
    val destinationDetailAddress: String = "",
    val orderType: String = "",
    val loadReviewStatus: String = "pending",
    val createdAtMs: Long = 0L,
    val cargoPhotoStatus: String = "Not uploaded",
    val cargoPhotoImageBase64: String = "",
    val selectedCarrierId: String = "",
    val shipmentStatus: String = "",
    val driverLocation: String = "",
    val driverLat: String = "",
    val driverLng: String = "",
    val shipperPaymentProofStatus: String = "Not uploaded",
    val pickupProofStatus: String = "Not uploaded",
    val pickupProofImageBase64: String = "",
    val deliveryProofStatus: String = "Not uploaded",
    val deliveryProofImageBase64: String = "",
    val deliveryReviewStatus: String = "",
    val selectedFinalAmount: String = "",
    val shipperRating: String = "",
    val shipperReview: String = ""
)
