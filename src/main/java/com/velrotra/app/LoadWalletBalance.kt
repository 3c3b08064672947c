package com.velrotra.app

private suspend fun LiveClassesActivity.loadWalletBalance() {
    // On any failure the assignment is skipped, so wallet keeps its previous value.
    runCatching { wallet = LiveRepository.walletBalance(this) }
}
