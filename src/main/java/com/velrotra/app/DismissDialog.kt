/*
 * Wraps any dialog so a later invoke call closes it.
 */
package com.velrotra.app

import android.app.Dialog

internal class DismissDialog(private val dialog: Dialog) { fun invoke() { dialog.dismiss() } }
