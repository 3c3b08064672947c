/*
 * Sorts members by the wrapped comparator, then breaks ties by person name without regard to
 * letter case.
 */
package com.velrotra.app

import java.util.Comparator

class MemberNameComparator<T>(private val thenBy: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
            var r = thenBy.compare(a, b)
            if (r == 0) {
                // Both names are lowercased first, so "Bob" and "bob" compare as 0.
                r = compareValues(
                    (a as GroupRepository.Member).person.name.lowercase(),
                    (b as GroupRepository.Member).person.name.lowercase()
                )
            }
            return r
        }
}
