/*
 * A no-argument callback that does nothing when it is invoked.
 */
package com.velrotra.app

internal object NoOpOnViewCreated6 : () -> Unit {
    override fun invoke() {
        // no-op
    }
}
