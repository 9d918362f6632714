/*
 * Looks up the quote at an index and returns its key.
 */
package com.evneno.carrier

class ItemKeyAt(
    private val key: (CarrierQuote) -> Any,
    private val items: List<CarrierQuote>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
