package com.velrotra.app

// No-op callback.
private val ViewProfileActivitySetupList10: () -> Unit = {}
