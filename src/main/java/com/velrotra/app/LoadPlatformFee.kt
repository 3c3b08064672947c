package com.velrotra.app

private suspend fun LiveClassesActivity.loadPlatformFee() {
    // Failures are discarded here, so fee retains whatever value it held before.
    runCatching { fee = LiveRepository.platformFee(this) }
}
