/*
 * Orders quotes by createdAtMs, largest first; equal times compare as 0.
 */
package com.evneno.carrier

class QuoteNewestFirstComparator : Comparator<CarrierQuote> {
    /**
     * Arguments are swapped, so quotes sort newest first by createdAtMs.
     */
    override fun compare(a: CarrierQuote, b: CarrierQuote): Int = compareValues(b.createdAtMs, a.createdAtMs)
}
