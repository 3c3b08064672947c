/*
 * Holds a tag's label and two further strings, compared by value.
 */
package com.velrotra.app

internal data class ETag(val label: String, val bg: String, val fg: String)
