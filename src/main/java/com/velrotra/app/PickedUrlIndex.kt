/*
 * Index callback that does nothing with the index it receives.
 */
package com.velrotra.app

object PickedUrlIndex : (Int) -> Unit {
    override fun invoke(i: Int) {}
}
