package com.valdetra.adbcenter

import android.os.Looper
import java.io.File
import java.nio.file.Files
import org.robolectric.Shadows.shadowOf

/** Starts the stand-in phone of stubs/ on a free loopback port, in a fresh PHONE_DIR. */
class Phone(vararg flags: String) : AutoCloseable {
    val dir: File = Files.createTempDirectory("phone").toFile()
    private val process = ProcessBuilder(listOf("python3", "stubs/adbd.py", "--port", "0", "--dir", dir.path) + flags)
        .redirectErrorStream(true).start()
    val port = process.inputStream.bufferedReader().readLine().trim().toInt()

    /** What the phone received, a line each. */
    val record: String get() = File(dir, "record").let { if (it.exists()) it.readText() else "" }

    /** Stops (true) or resumes the phone's answers, as a phone that stalls for a while. */
    fun freeze(on: Boolean) = ProcessBuilder("kill", if (on) "-STOP" else "-CONT", process.pid().toString()).start().waitFor()

    override fun close() {
        process.destroy()
        dir.deleteRecursively()
    }
}

/** Runs the main looper until [done] holds; fails after 20 s. */
fun waitFor(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}
