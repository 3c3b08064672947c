/*
 * Forwards each progress percent unchanged to the callback given at construction.
 */
package com.velrotra.app

class PublicUrlProgress(private val onProgress: (Int) -> Unit) : (Int) -> Unit {
    override fun invoke(percent: Int) {
        onProgress(percent)
    }
}
