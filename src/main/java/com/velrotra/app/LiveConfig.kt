package com.velrotra.app

/** Fixed values of live classes. */
object LiveConfig {
    /** Mic time presets offered on the live class settings page, in seconds. The default limit
     *  (no saved setting) is 120. */
    val MIC_PRESETS: List<Int> = listOf(30, 60, 120, 180, 300, 600)
}
