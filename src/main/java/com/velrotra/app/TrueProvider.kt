/*
 * Returns true every time it is invoked.
 */
package com.velrotra.app

internal object TrueProvider : () -> Boolean {
    override fun invoke(): Boolean = true
}
