// Stand-in for com.google.firebase:firebase-firestore, which no registry here serves: an in-memory
// document store with only the members CarrierRepository calls.
package com.google.firebase.firestore

class DocumentSnapshot internal constructor(val reference: DocumentReference, private val data: Map<String, Any?>?) {
    val id: String get() = reference.id

    fun exists(): Boolean = data != null

    /**
     * A field of another type gives null in this stub, where Firestore's getters throw.
     */
    fun getString(field: String): String? = data?.get(field) as? String

    fun getLong(field: String): Long? = (data?.get(field) as? Number)?.toLong()

    fun getDouble(field: String): Double? = (data?.get(field) as? Number)?.toDouble()

    fun getBoolean(field: String): Boolean? = data?.get(field) as? Boolean
}
