/*
 * Robolectric tests of ApiClientV2 against a local JDK HttpServer that answers every path with the
 * status and body set by reply(). The server's address goes into a system property and
 * ApiClientV2.reset() is called, so the client is built against that address. The tests check how
 * call maps 426, 200 and 401 replies to results and side effects (the update notice and the
 * session), and how lock turns replies into LockOutcome values.
 */
package com.obletor.callertracker.data.remote

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.obletor.callertracker.data.AppUpdateNotice
import com.obletor.callertracker.data.TokenStore
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApiClientV2Test {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * Port 0 lets the OS choose a free port, which is read back from server.address.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private var status = 200
    private var body = ""

    @Before
    fun start() {
        // A single handler on "/" sends the current status and body for every request.
        server.createContext("/") { ex ->
            val bytes = body.toByteArray()
            ex.sendResponseHeaders(status, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
        System.setProperty("callertracker.api.v2.url", "http://127.0.0.1:${server.address.port}/api/v2/")
        // reset() lets the client be rebuilt against the address just set.
        ApiClientV2.reset()
    }

    @After
    fun stop() {
        server.stop(0)
        System.clearProperty("callertracker.api.v2.url")
        // The client is reset again after the property is cleared, so no other test keeps the
        // closed server's address.
        ApiClientV2.reset()
    }

    private fun reply(code: Int, json: String) { status = code; body = json }

    @Test
    fun callRecordsTheUpdateNoticeOn426ClearsItOnOkAndEndsTheSessionOn401() = runBlocking {
        // Each call sends an empty activity batch through the shared call wrapper.
        val send = suspend { ApiClientV2.call(ctx) { it.activity(ActivityRequest(emptyList())) } }
        reply(426, """{"ok":false,"error":"Update the app","download_url":"https://example.invalid/app.apk"}""")
        // A 426 gives HttpError with the server's error text, and records that text as the
        // app-update notice.
        assertEquals(ApiResult.HttpError(426, "Update the app"), send())
        assertEquals("Update the app", AppUpdateNotice.current(ctx)?.message)

        reply(200, """{"ok":true,"accepted":["u1"]}""")
        assertEquals(listOf("u1"), send().dataOrNull()?.accepted)
        // A successful reply clears the update notice.
        assertNull(AppUpdateNotice.current(ctx))

        TokenStore.get(ctx).saveSession("tok", 1, "A", "a")
        reply(401, """{"ok":false}""")
        // A 401 gives Unauthorized and also ends the stored session.
        assertEquals(ApiResult.Unauthorized, send())
        assertFalse(TokenStore.get(ctx).isLoggedIn)
    }

    @Test
    fun lockVerdicts() = runBlocking {
        val req = LockRequest(leadId = 5, action = "acquire", ttlSec = 900, uuid = "u1")
        reply(200, """{"ok":true,"accepted":["u1"]}""")
        // The lock is acquired when the request's uuid appears in accepted.
        assertTrue(ApiClientV2.lock(ctx, req) is LockOutcome.Acquired)

        reply(409, """{"ok":false,"locked_by":{"id":9,"name":"Ravi"},"locked_until":"2025-03-01T10:15:00Z"}""")
        // A 409 is a Conflict, and the holder's name comes from locked_by.name.
        assertEquals("Ravi", (ApiClientV2.lock(ctx, req) as LockOutcome.Conflict).holderName)

        reply(200, """{"ok":true,"accepted":[],"rejected":[{"uuid":"u1","reason":"locked"}]}""")
        // A 200 that rejects this uuid with the reason "locked" is still a Conflict.
        assertTrue(ApiClientV2.lock(ctx, req) is LockOutcome.Conflict)

        reply(200, """{"ok":true,"accepted":["other"]}""")
        // A 200 that accepts only some other uuid is Failed.
        assertTrue(ApiClientV2.lock(ctx, req) is LockOutcome.Failed)
    }
}
