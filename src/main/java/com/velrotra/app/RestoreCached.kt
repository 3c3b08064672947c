/*
 * Hands restoring the cached posts for uid to PostsCache and returns its result.
 */
package com.velrotra.app

import android.content.Context

suspend fun restoreCached(ctx: Context, uid: String): Boolean = PostsCache.restore(ctx, uid)
