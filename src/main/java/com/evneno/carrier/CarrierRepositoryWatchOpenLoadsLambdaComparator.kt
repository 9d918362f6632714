package com.evneno.carrier

import kotlin.comparisons.compareValues

public class CarrierRepositoryWatchOpenLoadsLambdaComparator : Comparator<Any?> {
  /**
   * Newest first; a null or non-FreightLoad element makes the cast throw.
   */
  public override fun compare(a: Any?, b: Any?): Int = compareValues((b as FreightLoad).createdAtMs, (a as FreightLoad).createdAtMs)
}
