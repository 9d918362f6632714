// Stand-in for com.google.firebase:firebase-firestore, which no registry here serves: an in-memory
// document store with only the members CarrierRepository calls.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.Date

class DocumentReference internal constructor(private val firestore: FirebaseFirestore, private val path: String) {
    val id: String get() = path.substringAfterLast('/')

    val parent: CollectionReference get() = CollectionReference(firestore, path.substringBeforeLast('/'))

    // Replaces the document; a server timestamp is stored as the time of the write.
    fun set(data: Map<String, Any>): Task<Void> {
        // Stores a local Date for any FieldValue, where Firestore stores a server-set Timestamp.
        firestore.documents[path] = data.mapValues { (_, value) -> if (value is FieldValue) Date() else value }
        return Tasks.forResult(null)
    }

    fun get(): Task<DocumentSnapshot> = Tasks.forResult(DocumentSnapshot(this, firestore.documents[path]))
}
