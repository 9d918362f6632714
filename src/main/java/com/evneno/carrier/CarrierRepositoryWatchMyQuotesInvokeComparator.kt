package com.evneno.carrier

public class CarrierRepositoryWatchMyQuotesInvokeComparator : Comparator<CarrierQuote> {
  /**
   * Arguments are swapped, so quotes sort newest first by createdAtMs.
   */
  public override fun compare(a: CarrierQuote, b: CarrierQuote): Int = kotlin.comparisons.compareValues(b.createdAtMs, a.createdAtMs)
}
