/*
 * Returns an empty read-only string set whenever it is invoked.
 */
package com.velrotra.app

internal object EmptyStringSetProvider : () -> Set<String> {
    override fun invoke(): Set<String> = emptySet()
}
