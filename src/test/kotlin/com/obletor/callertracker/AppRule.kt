package com.obletor.callertracker

import android.app.Application
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.obletor.callertracker.alarm.FollowupAlarms
import com.obletor.callertracker.data.AppUpdateNotice
import com.obletor.callertracker.data.DeviceId
import com.obletor.callertracker.data.TokenStore
import com.obletor.callertracker.data.local.AppDatabase
import com.obletor.callertracker.data.remote.ApiClient
import com.obletor.callertracker.data.remote.ApiClientV2
import com.obletor.callertracker.data.terminology.Terminology
import com.obletor.callertracker.stubs.StandInServer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.rules.ExternalResource
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The host's part for a Robolectric test: before it, WorkManager initialised as the device's
 * startup provider would (work runs when the test drives it) and the app's follow-up watcher
 * running; after it, the process-wide singletons that Robolectric keeps between tests are
 * dropped, as a new process would start without them.
 * [standIn] starts the stand-in server and points the app at it.
 */
class AppRule : ExternalResource() {
    val app: Application get() = ApplicationProvider.getApplicationContext()

    private var server: StandInServer? = null

    fun standIn(): StandInServer = server ?: StandInServer.start().also {
        server = it
        it.pointApp()
        ApiClientV2.reset()
        ApiClient.reset()
    }

    override fun before() {
        // Made again on this test's app: a late task of the previous test may have made it on its own.
        // Under the store's own lock, so that a make still in flight ends first and none slips in between.
        synchronized(TokenStore) {
            field(TokenStore::class.java, "INSTANCE").set(null, null)
            TokenStore.get(app)
        }
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app,
            Configuration.Builder().setExecutor(SynchronousExecutor()).setTaskExecutor(SynchronousExecutor()).build(),
        )
        // The app's start runs the follow-up watcher, here only once per JVM (Robolectric keeps
        // statics): started again on the database this test uses, as this process's start would.
        stopFollowupWatcher()
        (field(FollowupAlarms::class.java, "watchStarted").get(null) as AtomicBoolean).set(false)
        FollowupAlarms.startWatching(app)
    }

    override fun after() {
        server?.stop()
        stopFollowupWatcher()
        // Dropped, not closed: closing could wait forever on a late task of this test still opening it.
        field(AppDatabase::class.java, "INSTANCE").set(null, null)
        field(TokenStore::class.java, "INSTANCE").set(null, null)
        field(DeviceId::class.java, "cached").set(DeviceId, null)
        field(AppUpdateNotice::class.java, "cachedSet").set(AppUpdateNotice, null)
        (field(Terminology::class.java, "attached").get(Terminology) as AtomicBoolean).set(false)
        Terminology.resetForTest()
        ApiClientV2.reset()
        ApiClient.reset()
        // The view-model factory keeps the first test's Application: the next test's view models would use its files.
        field(ViewModelProvider.AndroidViewModelFactory::class.java, "sInstance").set(null, null)
    }

    /** Cancelled and waited for, so that no rebuild of this test runs into the next one. */
    private fun stopFollowupWatcher() = runBlocking {
        val scope = field(FollowupAlarms::class.java, "scope").get(null) as CoroutineScope
        withTimeoutOrNull(5_000) { scope.coroutineContext.job.children.forEach { it.cancelAndJoin() } }
    }

    private fun field(owner: Class<*>, name: String) = owner.getDeclaredField(name).apply { isAccessible = true }
}
