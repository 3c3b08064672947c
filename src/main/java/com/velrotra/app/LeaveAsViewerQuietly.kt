package com.velrotra.app

import android.content.Context

// Quietly leave the viewer seat (no error toast).
internal suspend fun leaveAsViewerQuietly(app: Context, id: String) {
    // Any exception from leaving is swallowed, so callers never see a failure.
    runCatching { LiveRepository.leaveAsViewer(app, id) }
}
