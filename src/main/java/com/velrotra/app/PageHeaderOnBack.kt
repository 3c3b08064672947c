/*
 * Wraps a back callback as a function object; invoking it simply calls onBack.
 */
package com.velrotra.app

internal class PageHeaderOnBack(private val onBack: () -> Unit) : () -> Unit {
    override fun invoke() = onBack()
}
