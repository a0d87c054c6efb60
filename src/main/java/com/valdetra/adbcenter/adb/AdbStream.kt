package com.valdetra.adbcenter.adb

import java.io.ByteArrayOutputStream
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** One logical stream over an ADB connection. */
class AdbStream internal constructor(
    private val conn: AdbConnection,
    val localId: Int,
) {
    @Volatile
    var remoteId: Int = 0

    @Volatile
    var closed = false

    @Volatile
    var openRejected = false

    /**
     * Released exactly once: by the first OKAY, or by a close that arrives before it.
     */
    private val ready = CountDownLatch(1)
    private val incoming = LinkedBlockingQueue<ByteArray>()
    private val writeOk = LinkedBlockingQueue<Boolean>()

    private var pending: ByteArray = ByteArray(0)
    private var pendingOff = 0

    // -- callbacks from the connection --

    internal fun onOkay(rid: Int) {
        remoteId = rid
        // The first OKAY accepts the open; every later one acks one WRTE and leaves the token
        // that write() waits for.
        if (ready.count == 0L) writeOk.offer(true) else ready.countDown()
    }

    internal fun onWrite(data: ByteArray) {
        incoming.offer(data)
    }

    internal fun onClose() {
        closed = true
        // A CLSE before any OKAY means the server refused the open.
        if (ready.count > 0) {
            openRejected = true
            ready.countDown()
        }
        // Readers treat an empty chunk as end of stream.
        incoming.offer(ByteArray(0)) // wake any blocked reader
    }

    /** True once the server accepted the stream; false if it rejected it. */
    internal fun awaitReady(timeoutMs: Long): Boolean {
        ready.await(timeoutMs, TimeUnit.MILLISECONDS)
        // On timeout remoteId is still 0, so this returns false.
        return remoteId != 0 && !openRejected
    }

    // -- streaming API --

    fun write(data: ByteArray) {
        if (closed) return
        conn.send(AdbProtocol.A_WRTE, localId, remoteId, data)
        // If no OKAY arrives within 10 s, the write returns anyway.
        writeOk.poll(10, TimeUnit.SECONDS) // flow control: wait for the ack
    }

    fun write(text: String) = write(text.toByteArray(Charsets.UTF_8))

    /** Read exactly [n] bytes, or null on timeout / premature close. */
    fun readExactly(n: Int, timeoutMs: Long): ByteArray? {
        if (n <= 0) return ByteArray(0)
        val out = ByteArray(n)
        val deadline = System.currentTimeMillis() + timeoutMs
        var got = 0
        while (got < n) {
            // pending and pendingOff carry a chunk's leftover across calls. A 12-byte read from a
            // 100-byte chunk leaves 88 bytes for the next call.
            if (pendingOff >= pending.size) {
                val left = deadline - System.currentTimeMillis()
                if (left <= 0) return null
                val chunk = incoming.poll(left, TimeUnit.MILLISECONDS) ?: return null
                // Bytes already copied into out are discarded when returning null.
                if (chunk.isEmpty()) return null // stream closed mid-read
                pending = chunk
                pendingOff = 0
            }
            val take = minOf(n - got, pending.size - pendingOff)
            System.arraycopy(pending, pendingOff, out, got, take)
            pendingOff += take
            got += take
        }
        return out
    }

    /** Read until the stream closes. Returns what arrived within [timeoutMs]. */
    fun readAll(timeoutMs: Long): ByteArray {
        val out = ByteArrayOutputStream()
        val deadline = System.currentTimeMillis() + timeoutMs
        // Ends at the deadline or the close sentinel, whichever comes first.
        while (true) {
            val left = deadline - System.currentTimeMillis()
            if (left <= 0) break
            val chunk = incoming.poll(left, TimeUnit.MILLISECONDS) ?: break
            if (chunk.isEmpty()) break
            out.write(chunk)
        }
        return out.toByteArray()
    }

    fun close() {
        // Idempotent. A failed CLSE send is swallowed so close never throws.
        if (!closed) {
            closed = true
            try {
                conn.send(AdbProtocol.A_CLSE, localId, remoteId, null)
            } catch (_: Exception) {
            }
        }
    }
}
