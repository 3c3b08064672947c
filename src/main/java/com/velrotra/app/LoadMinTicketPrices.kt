/*
 * Suspends to fetch minPrices from LiveRepository into the activity; if the call throws, the error
 * is caught and the field stays unchanged.
 */
package com.velrotra.app

internal suspend fun LiveClassesActivity.loadMinTicketPrices() {
    runCatching { minPrices = LiveRepository.minTicketPrices(this) }
}
