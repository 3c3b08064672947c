/*
 * Fetches the repository's cached people list for a user; the result may be null.
 */
package com.velrotra.app

import android.content.Context

fun restoreCachedPeople(ctx: Context, uid: String): List<EveryoneRepository.Person>? =
    EveryoneRepository.restoreCache(ctx, uid)
