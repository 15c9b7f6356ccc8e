/*
 * Steps ServiceHealth.snapshot through its states as the single test adds one condition at a time:
 * phone permissions, a session, the battery exemption, a start report, and a running-services
 * list. The steps depend on their order, since each assertion expects everything granted before
 * it.
 */
package com.obletor.callertracker.oem

import android.Manifest
import android.app.ActivityManager
import android.content.ComponentName
import android.os.PowerManager
import com.obletor.callertracker.AppRule
import com.obletor.callertracker.data.TokenStore
import com.obletor.callertracker.service.CallMonitorService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ServiceHealthTest {
    @get:Rule val rule = AppRule()

    /**
     * A fresh snapshot on each call, so every assertion sees the shadows' current values.
     */
    private fun state() = ServiceHealth.snapshot(rule.app).state

    @Test
    fun healthFollowsPermissionsAndAMonitorThatRunsDiesOrStopsCleanly() {
        val app = rule.app
        assertEquals(ServiceHealth.State.STOPPED, state())
        shadowOf(app).grantPermissions(
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG, Manifest.permission.CALL_PHONE,
        )
        TokenStore.get(app).saveSession("token", 101, "Asha", "asha")
        // Permissions and a session without the battery exemption give AT_RISK; the exemption then
        // lifts it to READY.
        assertEquals(ServiceHealth.State.AT_RISK, state())
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        assertEquals(ServiceHealth.State.READY, state())

        // A start is reported while the activity manager lists no running monitor, so the snapshot
        // reads the monitor as killed: STOPPED with killed set.
        ServiceHealth.onServiceStarted(app)
        val dead = ServiceHealth.snapshot(app)
        assertEquals(ServiceHealth.State.STOPPED, dead.state)
        assertTrue(dead.killed)

        val activities = shadowOf(app.getSystemService(ActivityManager::class.java))
        val monitor = ActivityManager.RunningServiceInfo().apply { service = ComponentName(app, CallMonitorService::class.java) }
        activities.setServices(listOf(monitor))
        // Once the monitor's component is listed as running, the state is ACTIVE.
        assertEquals(ServiceHealth.State.ACTIVE, state())

        activities.setServices(emptyList())
        // Clearing the list and then reporting a clean stop gives READY, not the killed STOPPED.
        ServiceHealth.onServiceStopped(app)
        assertEquals(ServiceHealth.State.READY, state())
    }
}
