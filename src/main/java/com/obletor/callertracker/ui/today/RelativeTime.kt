package com.obletor.callertracker.ui.today

import android.content.Context
import com.obletor.callertracker.ui.leadcontext.ContextText

/** Short relative times for list rows ("13 min. ago"). */
object RelativeTime {

    /** [epochMillis] relative to now, abbreviated. */
    fun ago(context: Context, epochMillis: Long): String = ContextText.relative(epochMillis).toString()
}
