// Stand-in for com.google.firebase:firebase-firestore, which no registry here serves: an in-memory
// document store with only the members CarrierRepository calls.
package com.google.firebase.firestore

class CollectionReference internal constructor(private val firestore: FirebaseFirestore, private val path: String) {
    val id: String get() = path.substringAfterLast('/')

    // The document that holds this collection, or null for a top-level collection.
    val parent: DocumentReference?
        get() = if ('/' in path) DocumentReference(firestore, path.substringBeforeLast('/')) else null

    /**
     * Unlike Firestore, which throws if this path does not name a document, any path is accepted
     * here.
     */
    fun document(documentPath: String): DocumentReference = DocumentReference(firestore, "$path/${documentPath.trim('/')}")
}
