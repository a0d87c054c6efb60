package com.valdetra.adbcenter.adb

import android.util.Log
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Drives the scrcpy server that runs on the device: pushes it through the ADB connection, starts it,
 * and exposes its two sockets - h264 video out, control messages in.
 *
 * Both sockets share the name scrcpy_<scid>; the first connection is video, the second control.
 * The video socket carries a 1-byte dummy, the 64-byte device name and the codec header (with
 * width/height) before the frames. Everything on the wire is big-endian.
 */
class ScrcpyClient(private val conn: AdbConnection) {

    companion object {
        private const val TAG = "ScrcpyClient"
        const val REMOTE_PATH = "/data/local/tmp/scrcpy-server.jar"
        const val SERVER_VERSION = "3.3.4"
        private const val TYPE_INJECT_KEYCODE = 0
        private const val TYPE_INJECT_TOUCH = 2
        private const val TYPE_INJECT_SCROLL = 3
        private const val POINTER_ID_GENERIC_FINGER = -2L // 0xFFFFFFFFFFFFFFFEu64
    }

    var videoWidth = 0; private set
    var videoHeight = 0; private set
    var deviceName = ""; private set
    var lastError: String? = null; private set
    @Volatile var running = false; private set

    private var video: AdbStream? = null
    private var control: AdbStream? = null
    private var serverShell: AdbStream? = null
    private var controlThread: Thread? = null

    // Bounded control pipeline: callers only enqueue, and one writer thread drains the queue in
    // order, so input never blocks on a socket write.
    private val controlQueue = LinkedBlockingQueue<ByteArray>(512)

    /** Push the server jar, start it, and open both sockets. */
    fun start(
        serverJar: ByteArray,
        maxSize: Int,
        bitRate: Int,
        maxFps: Int,
        newDisplay: String? = null,
        startApp: String? = null,
    ): Boolean {
        AdbSync.push(conn, serverJar, REMOTE_PATH)?.let { lastError = it; return false }

        // 31-bit scid taken from the clock; the socket name is built from it.
        val scid = String.format("%08x", System.nanoTime().toInt() and 0x7FFFFFFF)
        val socketName = "scrcpy_$scid"

        val cmd = buildString {
            append("CLASSPATH=$REMOTE_PATH app_process / com.genymobile.scrcpy.Server $SERVER_VERSION ")
            append("scid=$scid ")
            append("log_level=info ")
            append("video=true audio=false control=true ")
            append("tunnel_forward=true ")
            append("video_codec=h264 ")
            append("video_bit_rate=$bitRate ")
            append("max_fps=$maxFps ")
            // max_size is only sent when no new display is requested.
            if (newDisplay != null) append("new_display=$newDisplay ") else append("max_size=$maxSize ")
            if (!startApp.isNullOrEmpty()) append("start_app=$startApp ")
            append("stay_awake=false cleanup=true")
        }
        Log.i(TAG, "server: $cmd")

        // The shell stream stays open; its output feeds serverLog().
        serverShell = try {
            conn.open("shell:$cmd")
        } catch (e: Exception) {
            lastError = "could not start the scrcpy server: ${e.message}"; return false
        }

        // The server takes a beat to bind its socket; poll before opening the data channels.
        var v: AdbStream? = null
        var attempt = 0
        // Up to 40 tries with a 150 ms sleep after each failure, about 6 s in total.
        while (v == null && attempt < 40) {
            try { v = conn.open("localabstract:$socketName") } catch (_: Exception) { Thread.sleep(150); attempt++ }
        }
        v ?: run {
            lastError = "the scrcpy server did not open its socket - ${serverLog()}"
            return false
        }
        video = v

        try {
            // Must come after the video open succeeds: the server takes the first connection as
            // video and the second as control.
            control = conn.open("localabstract:$socketName")
        } catch (e: Exception) {
            Log.w(TAG, "no control socket: ${e.message}")   // video alone still mirrors the screen
        }

        // Video socket: one dummy byte, then the 64-byte device name, then the codec header.
        if (v.readExactly(1, 8000) == null) {
            lastError = "no handshake byte - ${serverLog()}"; return false
        }
        val nameBytes = v.readExactly(64, 8000)
            ?: run { lastError = "no device name - ${serverLog()}"; return false }
        // The name is NUL-padded to 64 bytes. Only the bytes before the first 0 are decoded, using
        // the platform default charset.
        deviceName = String(nameBytes.takeWhile { it != 0.toByte() }.toByteArray())

        val meta = v.readExactly(12, 8000)
            ?: run { lastError = "no codec header - ${serverLog()}"; return false }
        // Three big-endian ints: codec id, width, height.
        val hdr = ByteBuffer.wrap(meta).order(ByteOrder.BIG_ENDIAN)
        hdr.int  // codec id (0x68323634 = "h264")
        videoWidth = hdr.int
        videoHeight = hdr.int

        Log.i(TAG, "video $videoWidth x $videoHeight from $deviceName")
        // Set before the writer starts, since its loop exits as soon as running is false.
        running = true

        // Drain the control queue on one thread so callers never block on the socket.
        controlThread = Thread({
            while (running) {
                // The 400 ms timeout lets the loop notice running going false. An interrupt from
                // stop() yields null.
                val msg = try { controlQueue.poll(400, TimeUnit.MILLISECONDS) } catch (_: InterruptedException) { null }
                if (msg == null) continue
                // A failed write loses only that message; the loop keeps going.
                try { control?.write(msg) } catch (e: Exception) { Log.w(TAG, "control write failed: ${e.message}") }
            }
        }, "scrcpy-control").apply { isDaemon = true; start() }
        return true
    }

    class Frame(val data: ByteArray, val ptsUs: Long, val isConfig: Boolean, val isKey: Boolean)

    /**
     * Read one framed packet from the video socket. Returns null on stream end.
     * Each frame is prefixed with a 12-byte header: 8-byte PTS with flags (big-endian) + 4-byte length.
     */
    fun nextFrame(): Frame? {
        val stream = video ?: return null
        val head = stream.readExactly(12, 15_000) ?: return null
        val bb = ByteBuffer.wrap(head).order(ByteOrder.BIG_ENDIAN)
        val raw = bb.long
        val len = bb.int
        /**
         * Lengths are capped at 32 MiB (33554432 bytes); a non-positive or larger one ends the
         * stream.
         */
        if (len <= 0 || len > 32 * 1024 * 1024) return null   // corrupt length
        val data = stream.readExactly(len, 15_000) ?: return null
        /**
         * Bit 63 marks config data, bit 62 a key frame, and the low 62 bits are the PTS. For
         * example, 0x4000000000001000 is a key frame at 4096 µs.
         */
        val isConfig = (raw ushr 63) and 1L == 1L
        val isKey = (raw ushr 62) and 1L == 1L
        val pts = raw and 0x3FFFFFFFFFFFFFFFL   // low 62 bits
        return Frame(data, pts, isConfig, isKey)
    }

    /**
     * Queue one control message. Non-blocking: if the queue is full, the message is dropped
     * rather than stalling the caller.
     */
    private fun sendControl(msg: ByteArray) {
        // Capacity is 512 messages; the caller never waits.
        if (!controlQueue.offer(msg)) Log.w(TAG, "control queue full, message dropped")
    }

    /** Inject a touch. [action]: 0 down, 1 up, 2 move. Coordinates are in the stream's pixel space. */
    fun touch(action: Int, x: Int, y: Int) {
        // Without a control socket, input is silently ignored.
        if (control == null) return
        // 1+1+8+4+4+2+2+2+4+4 = 32 bytes.
        val bb = ByteBuffer.allocate(32).order(ByteOrder.BIG_ENDIAN)
        bb.put(TYPE_INJECT_TOUCH.toByte())
        bb.put(action.toByte())
        bb.putLong(POINTER_ID_GENERIC_FINGER)
        bb.putInt(x); bb.putInt(y)
        // The screen size sent back is the video size, so x/y are read in that space. It is
        // truncated to 16 bits.
        bb.putShort(videoWidth.toShort()); bb.putShort(videoHeight.toShort())
        // Pressure is unsigned 16-bit fixed point, so 0xFFFF stands for 1.0.
        bb.putShort(if (action == 1) 0.toShort() else 0xFFFF.toShort()) // pressure: 1.0 down/move, 0 up
        bb.putInt(0) // action button / buttons
        bb.putInt(0)
        sendControl(bb.array())
    }

    /** Inject a key event as down+up. */
    fun key(keycode: Int) {
        if (control == null) return
        // Down (0) then up (1); the FIFO queue keeps that order.
        for (action in 0..1) {
            // 1+1+4+4+4 = 14 bytes.
            val bb = ByteBuffer.allocate(14).order(ByteOrder.BIG_ENDIAN)
            bb.put(TYPE_INJECT_KEYCODE.toByte())
            bb.put(action.toByte())
            bb.putInt(keycode)
            bb.putInt(0) // repeat
            bb.putInt(0) // metastate
            sendControl(bb.array())
        }
    }

    private fun serverLog(): String {
        val s = serverShell ?: return "no server output"
        // What the server printed within 300 ms, not just its first byte.
        return s.readAll(300).toString(Charsets.UTF_8).ifEmpty { "no server output" }
    }

    /** Stop the control writer and close all streams. */
    fun stop() {
        // Cleared first so the writer loop exits; the interrupt wakes its poll.
        running = false
        controlThread?.interrupt()
        try { video?.close() } catch (_: Exception) {}
        try { control?.close() } catch (_: Exception) {}
        try { serverShell?.close() } catch (_: Exception) {}
    }
}
