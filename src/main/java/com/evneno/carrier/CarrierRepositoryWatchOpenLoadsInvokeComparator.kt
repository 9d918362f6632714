package com.evneno.carrier

public class CarrierRepositoryWatchOpenLoadsInvokeComparator : Comparator<FreightLoad> {
  /**
   * Arguments are swapped, so loads sort newest first by createdAtMs.
   */
  public override fun compare(a: FreightLoad, b: FreightLoad): Int = kotlin.comparisons.compareValues(b.createdAtMs, a.createdAtMs)
}
