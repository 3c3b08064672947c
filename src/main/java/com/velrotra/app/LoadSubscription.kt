package com.velrotra.app

private suspend fun LiveClassesActivity.loadSubscription() {
    // Any thrown error is swallowed, leaving sub unchanged from its previous value.
    runCatching { sub = LiveRepository.subscription(this) }
}
