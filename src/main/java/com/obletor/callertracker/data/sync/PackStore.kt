package com.obletor.callertracker.data.sync

import android.content.Context
import android.util.Log
import com.obletor.callertracker.data.calendar.WorkingCalendar
import com.obletor.callertracker.data.local.AppDatabase
import com.obletor.callertracker.data.remote.ApiClientV2
import com.obletor.callertracker.data.remote.CalendarDto
import com.obletor.callertracker.data.remote.PackDto
import com.obletor.callertracker.data.remote.QuickPickDto
import com.obletor.callertracker.data.remote.V2Mappers
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Persistence for the synced campaign pack and the working calendar.
 *
 * Readers fall back to null (pack, quick-picks) or the `ALWAYS_OPEN`
 * calendar when no usable row is stored.
 */
object PackStore {

    private const val TAG = "PackStore"

    // ─── Writes ──────────────────────────────────────────────────────────────
    // Storing is best-effort: a failure is logged and reported as `false`
    // rather than thrown to the caller. Each write is attempted on its own so
    // the pack failing does not keep the calendar from being stored.

    /** Stores the given pack.
     *
     *  - Returns `true` when the row was written, or when there was no block
     *    to apply (null input).
     *  - Returns `false` when the store failed; the row left in place then
     *    belongs to a previous successful write. */
    suspend fun applyPack(context: Context, dto: PackDto?): Boolean =
        dto?.let { pack ->
            val appContext = context.applicationContext
            guarded("pack") {
                // The timestamp is taken per write, so the pack and calendar rows each get their
                // own time.
                val now = System.currentTimeMillis()
                // Mapping runs inside guarded, so a Moshi serialization failure is also reported
                // as false rather than thrown.
                val entity = V2Mappers.toEntity(pack, ApiClientV2.moshi, now)
                // If anything above throws, upsert is never reached and the previous row stays as
                // it was.
                AppDatabase.get(appContext).packDao().upsert(entity)
                // Only a summary with counts is logged — never the terminology
                // map or the JSON blobs.
                Log.i(
                    TAG,
                    "pack stored: ${entity.code ?: "?"} v${entity.version} " +
                        "terms=${pack.terminology.size} reasons=${pack.outcomeReasons.size} " +
                        "scoped=${pack.outcomeReasonsByCampaign.size} " +
                        "picks=${pack.quickPicks?.size ?: 0} typed=${pack.typedFields?.size ?: 0}",
                )
            }
        } ?: true

    /** Same contract as [applyPack], for the `calendar` block. */
    suspend fun applyCalendar(context: Context, dto: CalendarDto?): Boolean =
        dto?.let { calendar ->
            val appContext = context.applicationContext
            guarded("calendar") {
                val now = System.currentTimeMillis()
                val entity = V2Mappers.toEntity(calendar, ApiClientV2.moshi, now)
                AppDatabase.get(appContext).calendarDao().upsert(entity)
                // Only the timezone and shift bounds are logged, not the rest of the calendar
                // entity.
                Log.i(TAG, "calendar stored: tz=${entity.tz} shift=${entity.shiftStart}-${entity.shiftEnd}")
            }
        } ?: true

    /** Applies whatever both blocks delivered. `false` when any store
     *  failure occurred (see [applyPack]/[applyCalendar]). */
    suspend fun apply(context: Context, packDto: PackDto?, calendarDto: CalendarDto?): Boolean {
        // No short-circuit: the calendar is written even when the pack failed.
        val packOk = applyPack(context, packDto)
        // Assigned to its own variable before the &&, so this call always runs whatever packOk is.
        val calendarOk = applyCalendar(context, calendarDto)
        // A null block counts as true, so pack null with a failed calendar gives false, and both
        // null gives true.
        return packOk && calendarOk
    }

    /**
     * Runs a single store [block] and reports whether it succeeded.
     *
     * Cancellation is re-thrown so structured cancellation keeps working;
     * every other failure is logged by exception type and message only and
     * reported as `false`.
     *
     * @return `true` when [block] completed without throwing; `false` otherwise.
     */
    private inline fun guarded(what: String, block: () -> Unit): Boolean =
        try {
            // guarded is inline, so the block runs inside the calling suspend function and can
            // call the suspending DAO upsert directly.
            block()
            true
        } catch (e: CancellationException) {
            // Catch this before Throwable; otherwise a cancelled sync would be reported as a plain
            // store failure and the coroutine would carry on. On the JVM, kotlinx's
            // CancellationException is this same type.
            throw e
        } catch (t: Throwable) {
            Log.w(TAG, "could not store $what: ${t.javaClass.simpleName}: ${t.message}")
            false
        }

    // ─── Pack reads ──────────────────────────────────────────────────────────

    /** The stored pack, or null when none is stored. */
    suspend fun pack(context: Context): PackDto? =
        AppDatabase.get(context.applicationContext).packDao().get()
            ?.let { V2Mappers.toPack(it, ApiClientV2.moshi) }

    /** Reactive pack stream; emits null while no pack is stored. */
    fun observePack(context: Context): Flow<PackDto?> =
        AppDatabase.get(context.applicationContext).packDao().observe()
            .map { it?.let { row -> V2Mappers.toPack(row, ApiClientV2.moshi) } }

    /** The usable quick-picks, or null when the pack carries none. */
    suspend fun quickPicksOrNull(context: Context): List<QuickPickDto>? =
        pack(context)?.quickPicks?.filter { it.isUsable }?.takeIf { it.isNotEmpty() }

    // ─── Calendar reads ──────────────────────────────────────────────────────

    /**
     * The calendar for SLA/time math. **Never null:** falls back to
     * `ALWAYS_OPEN` when no usable row is stored.
     */
    suspend fun calendar(context: Context): WorkingCalendar =
        WorkingCalendar.fromEntity(
            AppDatabase.get(context.applicationContext).calendarDao().get(),
        ) ?: WorkingCalendar.ALWAYS_OPEN

    /** The stored calendar, or null when none is stored or the stored row is
     *  unusable (see [WorkingCalendar.fromEntity]). */
    suspend fun calendarOrNull(context: Context): WorkingCalendar? =
        WorkingCalendar.fromEntity(
            AppDatabase.get(context.applicationContext).calendarDao().get(),
        )

    /** Reactive calendar stream. Same never-null fallback as [calendar]. */
    fun observeCalendar(context: Context): Flow<WorkingCalendar> =
        AppDatabase.get(context.applicationContext).calendarDao().observe()
            .map { WorkingCalendar.fromEntity(it) ?: WorkingCalendar.ALWAYS_OPEN }
}
