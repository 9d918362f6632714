/*
 * Turns a per-quote content-type function into a lookup by list index.
 */
package com.evneno.carrier

class ItemContentTypeAt(
    private val contentType: (CarrierQuote) -> Any?,
    private val items: List<CarrierQuote>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
