/*
 * A no-argument callback that does nothing when it is invoked.
 */
package com.velrotra.app

internal object NoOpOnViewCreated8 : () -> Unit {
    override fun invoke() {
        // no-op
    }
}
