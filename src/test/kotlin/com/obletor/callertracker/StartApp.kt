package com.obletor.callertracker

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import com.obletor.callertracker.stubs.StandInServer
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's start (README: "Start"): does the host's part and no more. It starts the stand-in for
 * the team's server and points the app at it, initialises WorkManager as the device would, launches the manifest's launcher activity in
 * Robolectric, prints the texts on screen and saves target/start.png.
 * Run with: mvn -B -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    private val server = StandInServer.start().apply { pointApp() }

    @After
    fun stopServer() = server.stop()

    @Test
    fun start() {
        println("START: stand-in server at ${server.v2Url} (sign in as asha / asha@123)")
        val ctx = ApplicationProvider.getApplicationContext<android.app.Application>()
        // What the device's startup provider does at process start (Robolectric runs no providers).
        WorkManager.initialize(ctx, Configuration.Builder().build())
        val main = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(ctx.packageName)
        val launcher = ctx.packageManager.queryIntentActivities(main, 0).firstOrNull()?.activityInfo?.name
        if (launcher == null) {
            println("START: no launcher activity in the build yet (waiting for ui.LoginActivity)")
            return
        }
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(launcher) as Class<out Activity>
        Robolectric.buildActivity(cls, main.setClassName(ctx, launcher)).setup().use { c ->
            val root = c.get().window.decorView
            println("START: $launcher")
            printTexts(root)
            val bmp = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bmp))
            File("target/start.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("START: screenshot target/start.png (${root.width}x${root.height})")
        }
    }

    private fun printTexts(v: View) {
        if (v.visibility != View.VISIBLE) return
        if (v is TextView && v.text.isNotBlank()) println("  [${v.javaClass.simpleName}] ${v.text}")
        if (v is ViewGroup) for (i in 0 until v.childCount) printTexts(v.getChildAt(i))
    }
}
