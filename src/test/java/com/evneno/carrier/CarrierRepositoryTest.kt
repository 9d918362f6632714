package com.evneno.carrier

import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CarrierRepositoryTest {
    private val repository = CarrierRepository(RuntimeEnvironment.getApplication())

    @Test
    fun registerRefusesMissingFieldsShortPasswordAndNoDocument() {
        val results = mutableListOf<Pair<Boolean, String>>()
        val document = Uri.parse("content://com.evneno.carrier.fileprovider/proofs/id.jpg")
        repository.register("a@b.com", "secret", "individual", " ", "Ann", "+7 700", document, "") { ok, m -> results += ok to m }
        repository.register("a@b.com", "abc", "individual", "Ann Cargo", "Ann", "+7 700", document, "") { ok, m -> results += ok to m }
        repository.register("a@b.com", "secret", "individual", "Ann Cargo", "Ann", "+7 700", null, "") { ok, m -> results += ok to m }
        assertEquals(
            listOf(
                false to "Please fill all required registration fields",
                false to "Password is too short",
                false to "Please upload verification document"
            ),
            results
        )
    }
}
