// Stand-in for com.google.firebase:firebase-firestore, which no registry here serves: an in-memory
// document store with only the members CarrierRepository calls.
package com.google.firebase.firestore

// A value that set() fills in itself.
class FieldValue private constructor() {
    companion object {
        @JvmStatic
        fun serverTimestamp(): FieldValue = FieldValue()
    }
}
