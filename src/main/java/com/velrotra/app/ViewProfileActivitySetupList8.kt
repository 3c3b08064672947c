package com.velrotra.app

// No-op callback.
private val ViewProfileActivitySetupList8: () -> Unit = {}
