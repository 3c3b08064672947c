/*
 * Comparator that sorts strings longest first; strings of equal length compare as equal.
 */
package com.velrotra.app

/** Orders strings longest-first. */
private class LengthDescendingComparator : Comparator<String> {
    override fun compare(a: String, b: String): Int = b.length.compareTo(a.length)
}
