package com.obletor.callertracker.oem

import android.content.Context
import android.view.Menu
import android.view.MenuItem
import com.obletor.callertracker.R
import kotlin.jvm.JvmOverloads
import kotlin.jvm.JvmStatic

/**
 * Adds the OEM background & auto-start settings action to the overflow
 * menu of an activity.
 */
internal object OemSetupMenu {

    /**
     * JvmOverloads lets Java callers omit order and get 900; JvmStatic lets them call
     * OemSetupMenu.inject directly.
     */
    @JvmStatic
    @JvmOverloads
    fun inject(menu: Menu, order: Int = 900) {
        // Menus can be rebuilt more than once, so an existing item is left alone rather than added
        // twice.
        if (menu.findItem(R.id.action_oem_setup) != null) return
        menu.add(0, R.id.action_oem_setup, order, R.string.action_oem_setup)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
    }

    /** Returns true if the click was ours and has been handled. */
    @JvmStatic
    fun handle(context: Context, item: MenuItem): Boolean {
        // Other item ids return false so the caller can pass the click on.
        if (item.itemId != R.id.action_oem_setup) return false
        OemSetupActivity.open(context)
        return true
    }
}
