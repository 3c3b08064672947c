/*
 * Loads the stored duration into the selection and the activity; if loading fails, both keep their
 * values.
 */
package com.velrotra.app

import kotlin.jvm.internal.Ref

internal class SettingsMicSecondsLoader(
    private val selected: Ref.IntRef,
    private val activity: LiveClassesActivity,
) {
    suspend fun load() { runCatching { selected.element = LiveRepository.micSeconds(activity); activity.micSeconds = selected.element } }
}
