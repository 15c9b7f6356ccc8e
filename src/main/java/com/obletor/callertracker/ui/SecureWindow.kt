package com.obletor.callertracker.ui

import android.app.Activity
import android.view.WindowManager

/**
 * Keeps a screen that shows call data out of screenshots and the recents thumbnail
 * (FLAG_SECURE on its window).
 */
object SecureWindow {
    fun apply(activity: Activity) {
        activity.window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
    }
}
