package com.ai.photoeditor

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Looper
import com.ai.photoeditor.utils.Constants
import org.junit.Before
import org.robolectric.Shadows.shadowOf
import server.EditServer
import java.io.File
import java.time.Duration

/**
 * What the tests share: the stand-in server on 127.0.0.1 that Constants.BASE_URL points at, and
 * waiting for the main looper, where Android runs the app's callbacks.
 */
open class AppTest {

    @Before
    fun pointAtStandInServer() = startServer()

    companion object {
        private var server: EditServer? = null
        private var port = 0

        init {
            // Retrofit 2.9 takes Android's main-thread callbacks only on a VM named Dalvik; this
            // host is Robolectric on the JVM, so it is told so while Retrofit looks.
            val vm = System.getProperty("java.vm.name")
            System.setProperty("java.vm.name", "Dalvik")
            try {
                Class.forName("retrofit2.Platform")
            } finally {
                System.setProperty("java.vm.name", vm)
            }
        }

        fun startServer() {
            if (server == null) server = EditServer.start(port).also { port = it.port() }
            Constants.BASE_URL = "http://127.0.0.1:$port/"
        }

        fun stopServer() {
            server?.stop()
            server = null
        }

        /** Runs the main looper, 100 ms of its clock a turn, until the condition holds. */
        fun waitFor(what: String, seconds: Long = 20, condition: () -> Boolean) {
            val end = System.currentTimeMillis() + seconds * 1000
            while (!condition()) {
                check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                Thread.sleep(10)
            }
        }

        fun solidBitmap(width: Int, height: Int, color: Int): Bitmap =
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }

        fun readBitmap(file: File): Bitmap = BitmapFactory.decodeFile(file.path)
    }
}
