package com.velrotra.app

import android.content.Context

// Fetches the badges for the deferred that loadBadges awaits.
suspend fun loadBadgesAsync(ctx: Context): Map<String, List<EveryoneRepository.Badge>> =
    EveryoneRepository.loadBadges(ctx)
