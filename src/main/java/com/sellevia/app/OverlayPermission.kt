/*
 * Checks the permission to draw over other apps and builds the system settings intent to request
 * it.
 */
package com.sellevia.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings

object OverlayPermission {
    fun canDraw(context: Context): Boolean =
        Settings.canDrawOverlays(context)

    /**
     * The package URI opens this app's own entry on the overlay settings screen.
     */
    fun intent(context: Context): Intent =
        Intent(
            Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            Uri.parse("package:${context.packageName}")
        )
}
