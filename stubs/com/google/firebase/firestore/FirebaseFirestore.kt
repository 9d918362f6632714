// Stand-in for com.google.firebase:firebase-firestore, which no registry here serves: an in-memory
// document store with only the members CarrierRepository calls.
package com.google.firebase.firestore

import java.util.concurrent.ConcurrentHashMap

class FirebaseFirestore private constructor() {
    // Document path (users/carrier-a) -> its fields, as set() wrote them.
    internal val documents = ConcurrentHashMap<String, Map<String, Any?>>()

    fun collection(collectionPath: String): CollectionReference = CollectionReference(this, collectionPath.trim('/'))

    companion object {
        private val shared = FirebaseFirestore()

        // Firestore's getInstance throws unless a FirebaseApp is initialized; this needs none.
        @JvmStatic
        fun getInstance(): FirebaseFirestore = shared
    }
}
