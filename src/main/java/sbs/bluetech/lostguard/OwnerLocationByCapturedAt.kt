/*
 * Orders owner locations by their capturedAt values, smallest first, through compareValues.
 */
package sbs.bluetech.lostguard

import sbs.bluetech.lostguard.data.OwnerLocation

internal class OwnerLocationByCapturedAt : Comparator<OwnerLocation> {
    override fun compare(a: OwnerLocation, b: OwnerLocation): Int =
        compareValues(a.capturedAt, b.capturedAt)
}
