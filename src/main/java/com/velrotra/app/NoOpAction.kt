/*
 * A singleton callback with no arguments that does nothing, for use where an action is required.
 */
package com.velrotra.app

object NoOpAction : () -> Unit {
    override fun invoke() = Unit
}
