package com.obletor.callertracker

import android.app.Application
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Looper
import android.provider.CallLog
import android.telephony.TelephonyManager
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * The host's part of a phone for a test: the system call log (a provider on [CallLog.AUTHORITY]
 * over an in-memory table, filled as the phone fills it when a call ends), the call state the
 * telephony shadow reports, and the permissions the user granted.
 */
class DevicePhone(private val app: Application) {

    /** The call log's provider: one table with the columns the app reads. */
    class CallLogProvider : ContentProvider() {
        private lateinit var db: SQLiteDatabase

        override fun onCreate(): Boolean {
            db = SQLiteDatabase.create(null)
            db.execSQL(
                "CREATE TABLE calls (_id INTEGER PRIMARY KEY, number TEXT, duration INTEGER, type INTEGER, date INTEGER)",
            )
            return true
        }

        override fun query(
            uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?,
        ): Cursor = db.query("calls", projection, selection, args, null, null, sort)

        override fun insert(uri: Uri, values: ContentValues?): Uri =
            ContentUris.withAppendedId(uri, db.insert("calls", null, values))

        override fun getType(uri: Uri): String? = null
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    }

    init {
        Robolectric.setupContentProvider(CallLogProvider::class.java, CallLog.AUTHORITY)
    }

    fun grant(vararg permissions: String) = shadowOf(app).grantPermissions(*permissions)

    /** The row the phone writes when a call ends. */
    fun logCall(number: String, durationSec: Int, type: Int, date: Long) {
        app.contentResolver.insert(
            CallLog.Calls.CONTENT_URI,
            ContentValues().apply {
                put(CallLog.Calls.NUMBER, number)
                put(CallLog.Calls.DURATION, durationSec)
                put(CallLog.Calls.TYPE, type)
                put(CallLog.Calls.DATE, date)
            },
        )
    }

    /** The phone's call state changes, and the listeners hear it. */
    fun callState(state: Int) {
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setCallState(state)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Runs [block] on the main thread as a screen does, running the looper until it returns. */
    fun <T> onMain(block: suspend () -> T): T {
        val result = MainScope().async { block() }
        while (!result.isCompleted) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        return runBlocking { result.await() }
    }

    /** Runs the main looper until the app starts an activity (work on IO threads included). */
    fun awaitStartedActivity(timeoutMs: Long = 15_000): Intent {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            shadowOf(app).nextStartedActivity?.let { return it }
            Thread.sleep(20)
        }
        fail("no activity started")
        throw AssertionError()
    }
}
