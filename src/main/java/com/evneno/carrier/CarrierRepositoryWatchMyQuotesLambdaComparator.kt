package com.evneno.carrier

import kotlin.comparisons.compareValues

public class CarrierRepositoryWatchMyQuotesLambdaComparator : Comparator<Any?> {
  /**
   * Newest first; a null or non-CarrierQuote element makes the cast throw.
   */
  public override fun compare(a: Any?, b: Any?): Int = compareValues((b as CarrierQuote).createdAtMs, (a as CarrierQuote).createdAtMs)
}
