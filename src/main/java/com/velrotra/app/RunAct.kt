package com.velrotra.app

/**
 * Runs an action, announces completion and reloads the page. Any failure in the
 * action, the toast or the reload is reported with the given failure message.
 */
internal suspend fun GroupInfoActivity.runAct(
    block: suspend () -> Unit, done: String, failure: String
) {
    try {
        block()
        Ui.toast(this, done)
        // Reached only when the action and the toast both succeed, so any failure skips the
        // reload.
        load()
    } catch (e: Exception) {
        fail(e, failure)
    }
}
