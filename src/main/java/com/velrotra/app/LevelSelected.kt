/*
 * A callback that writes each chosen string into the shared level holder.
 */
package com.velrotra.app

import kotlin.jvm.internal.Ref

class LevelSelected(private val level: Ref.ObjectRef<String>) : (String) -> Unit {
    override fun invoke(value: String) { level.element = value }
}
