/*
 * Sorts members by the wrapped comparator and, on a tie, places admins ahead of non-admins.
 */
package com.velrotra.app

import java.util.Comparator

class AdminFirstComparator<T>(private val thenByDescending: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
            val r = thenByDescending.compare(a, b)
            // The flags are passed b first, so an admin a against a non-admin b gives -1.
            return if (r != 0) r else compareValues(
                (b as GroupRepository.Member).role == "admin",
                (a as GroupRepository.Member).role == "admin"
            )
        }
}
