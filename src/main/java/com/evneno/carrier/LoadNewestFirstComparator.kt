/*
 * Orders loads by createdAtMs, largest first; equal times compare as 0.
 */
package com.evneno.carrier

class LoadNewestFirstComparator : Comparator<FreightLoad> {
    /**
     * Arguments are swapped, so loads sort newest first by createdAtMs.
     */
    override fun compare(a: FreightLoad, b: FreightLoad): Int = compareValues(b.createdAtMs, a.createdAtMs)
}
