/*
 * Writes each received string into the shared department reference, replacing its previous value.
 */
package com.velrotra.app

import kotlin.jvm.internal.Ref

internal class DeptSetter(private val dept: Ref.ObjectRef<String?>) : (String) -> Unit {
    override fun invoke(value: String) {
        dept.element = value
    }
}
