/*
 * A shared progress callback that discards every percent it receives.
 */
package com.velrotra.app

object PublishVideoNoOpProgress : (Int) -> Unit {
    override fun invoke(percent: Int) {}
}
