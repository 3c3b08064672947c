package com.velrotra.app

import android.Manifest
import android.content.pm.PackageManager
import android.widget.ImageView
import androidx.core.content.ContextCompat

/** Opens the selfie camera and refreshes [preview] on capture;
 * requests the camera permission when not yet granted. */
internal class OpenCamAction(
    private val activity: LiveClassesActivity,
    private val preview: ImageView,
) : () -> Unit {
    override fun invoke() {
        // Set before either path, so a capture after the permission prompt also refreshes the
        // preview.
        activity.onSelfieTaken = {
            activity.selfieUri?.let { preview.setImageURI(null); preview.setImageURI(it) }
        }
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
            activity.launchCamera() else activity.cameraPermission.launch(Manifest.permission.CAMERA)
    }
}
