package com.ai.photoeditor

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.content.pm.PackageManager
import android.os.Looper
import androidx.core.content.FileProvider
import com.ai.photoeditor.utils.Constants
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import com.sun.net.httpserver.HttpServer
import server.EditServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration

/**
 * What the tests share: the stand-in server on 127.0.0.1 that Constants.BASE_URL points at, and
 * waiting for the main looper, where Android runs the app's callbacks.
 */
open class AppTest {

    @Before
    fun startAsAndroidDoes() {
        // Android creates the manifest's content providers (ML Kit's init provider among them) as
        // the process starts; Robolectric only on first use, and keeps static state across tests.
        if (!processStarted) {
            val app = RuntimeEnvironment.getApplication()
            val providers = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers
            for (provider in providers.orEmpty()) app.contentResolver.acquireContentProviderClient(provider.authority)?.close()
            processStarted = true
        }
        // Each test is a new install with new folders, where Android would start a new process:
        // the app's cached prefs and FileProvider's cached folder roots must not outlive the one before.
        prefs.prefs.edit().clear().commit()
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as HashMap<*, *>).clear() }
        startServer()
    }

    companion object {
        private var processStarted = false
        private var server: EditServer? = null
        private var fake: HttpServer? = null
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
            if (fake != null) stopServer()
            if (server == null) server = EditServer.start(port).also { port = it.port() }
            Constants.BASE_URL = "http://127.0.0.1:$port/"
        }

        fun stopServer() {
            server?.stop()
            server = null
            fake?.stop(0)
            fake = null
        }

        /**
         * A server in the stand-in's place that answers a path ending in a key with that key's
         * answers in turn, the last one repeating; a null answer drops the connection, and any
         * other path gets status 500 with no body.
         */
        fun serve(answers: Map<String, List<String?>>) {
            stopServer()
            val asked = HashMap<String, Int>()
            fake = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
                createContext("/") { exchange ->
                    val key = answers.keys.firstOrNull { exchange.requestURI.path.endsWith(it) }
                    val turns = answers[key]
                    if (turns == null) exchange.sendResponseHeaders(500, -1)
                    val answer = turns?.get(minOf(asked.merge(key!!, 1, Int::plus)!!, turns.size) - 1)?.toByteArray()
                    if (answer != null) exchange.sendResponseHeaders(200, answer.size.toLong())
                    answer?.let { exchange.responseBody.write(it) }
                    exchange.close()
                }
                start()
            }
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
