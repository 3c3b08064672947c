/*
 * Adapts a single-item percent callback into onProgress and tags each update with index.
 */
package com.velrotra.app

class UploadProgress(private val onProgress: (Int, Int) -> Unit, private val index: Int) : (Int) -> Unit {
                override fun invoke(percent: Int) {
                    onProgress(index, percent)
                }
            }
