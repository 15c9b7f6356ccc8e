/*
 * Checks under Robolectric that the app's own theme and string resources fit the UI helpers that
 * use them. FinalStatus must be able to tint a Material Chip and fill a status pill.
 * FollowupWhen's formatted follow-up lines must fill every placeholder. Both tests read resources
 * through the shared Application context.
 */
package com.obletor.callertracker.ui

import android.app.Application
import android.text.format.DateFormat
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.test.core.app.ApplicationProvider
import com.google.android.material.chip.Chip
import com.obletor.callertracker.R
import com.obletor.callertracker.data.calendar.WorkingCalendar
import com.obletor.callertracker.ui.disposition.FollowupWhen
import com.obletor.callertracker.ui.signal.FinalStatus
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.ZoneOffset
import java.util.Date
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class AppResourcesTest {

    private val app = ApplicationProvider.getApplicationContext<Application>()

    /** The manifest theme carries Material widgets, and the pill/chip take the final-status colours. */
    @Test
    fun finalStatusStylesItsChipAndPillInTheAppTheme() {
        // Applies the manifest's theme to the application context before any widget is built, so
        // the Chip below is constructed against the real app theme rather than the context's
        // default.
        app.setTheme(app.applicationInfo.theme)
        val chip = Chip(app) // throws unless the theme descends from Theme.MaterialComponents
        FinalStatus.tint(chip, "warm")
        assertEquals(ContextCompat.getColor(app, R.color.final_status_on_warm), chip.checkedIconTint!!.defaultColor)

        val pill = TextView(app)
        // The padded, upper-case input checks that bind trims and recases the status before it
        // formats both the visible text and the content description.
        FinalStatus.bind(pill, " HOT ")
        assertEquals("Final: Hot", pill.text)
        assertEquals("Final status: Hot", pill.contentDescription)
    }

    /** The follow-up strings take their arguments in the order and types FollowupWhen passes them. */
    @Test
    fun followupLinesFillEveryPlaceholder() {
        val now = 1_777_885_200_000L // a Monday, 09:00 UTC
        // A due time 25 hours after now falls on the next day, so both lines are expected to say
        // Tomorrow. The time part uses the context's time format in UTC, so the expectation
        // matches whatever that format gives.
        val due = now + 25 * 3_600_000L
        val time = DateFormat.getTimeFormat(app).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(due))
        assertEquals(
            "Follow-up moved to Tomorrow, $time (holiday)",
            FollowupWhen.describeMoved(app, due, WorkingCalendar.Roll.HOLIDAY, now, ZoneOffset.UTC),
        )
        // The label joins the quick-pick text and the slot's day and time with a middle dot, then
        // appends the move note this slot carries.
        assertEquals(
            "In 1 day · Tomorrow, $time (moved: outside working hours)",
            FollowupWhen.quickPickLabel(app, "In 1 day", WorkingCalendar.Slot(due, true, null), now, ZoneOffset.UTC),
        )
    }
}
