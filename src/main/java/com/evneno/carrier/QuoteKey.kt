/*
 * Keys each quote by its id field, returning it unchanged.
 */
package com.evneno.carrier

object QuoteKey : (CarrierQuote) -> Any {
    override fun invoke(quote: CarrierQuote): Any = quote.id
}
