package com.valdetra.adbcenter.adb

import java.io.DataInputStream
import java.io.IOException
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * One ADB session over TCP.
 *
 * A single reader thread (started in [connect]) parses packets and hands the
 * payload to whichever [AdbStream] owns that stream id. Writes are
 * serialised by [writeLock] so that any caller thread can push traffic.
 */
class AdbConnection(
    val host: String,
    val port: Int,
    private val key: AdbKey,
) {
    // Socket and its streams, set up in connect().
    private var socket: Socket? = null
    private var input: DataInputStream? = null
    private var output: OutputStream? = null

    private val streams = ConcurrentHashMap<Int, AdbStream>()
    private val nextId = AtomicInteger(1)
    private val cnxnLatch = CountDownLatch(1)
    private val writeLock = Any()
    private var readerThread: Thread? = null
    private var sentSignature = false
    private var peerMaxData = AdbProtocol.MAX_PAYLOAD

    @Volatile
    var connected = false
        private set

    /** Banner payload the device sent with CNXN, trimmed of NUL characters. */
    @Volatile
    var banner: String = ""
        private set

    /** Set when connect fails, so the UI can say why instead of just failing. */
    @Volatile
    var lastError: String? = null
        private set

    fun connect(connectTimeoutMs: Int = 6000, authWaitMs: Long = 40_000): Boolean {
        try {
            val s = Socket()
            s.tcpNoDelay = true
            s.connect(InetSocketAddress(host, port), connectTimeoutMs)
            socket = s
            input = DataInputStream(s.getInputStream().buffered(1 shl 16))
            output = s.getOutputStream()
        } catch (e: Exception) {
            lastError = "cannot reach $host:$port - ${e.message}"
            return false
        }

        // The reader must already be running before CNXN goes out, because connect() then blocks
        // on the latch while the reader answers AUTH tokens.
        readerThread = Thread(::readLoop, "adb-$host").apply {
            isDaemon = true
            start()
        }

        // Announce ourselves with CNXN (version 0x01000000, max payload 256 KiB).
        send(
            AdbProtocol.A_CNXN, AdbProtocol.VERSION, AdbProtocol.MAX_PAYLOAD,
            AdbProtocol.destination(AdbProtocol.CONNECT_BANNER)
        )

        // The phone pops the "allow USB debugging?" dialog at this point.
        // We sit here until it is answered (connected becomes true) or we
        // run out of patience.
        cnxnLatch.await(authWaitMs, TimeUnit.MILLISECONDS)
        // A reader failure has already set lastError, so a timeout message only fills in when
        // nothing more specific exists.
        if (!connected && lastError == null) {
            lastError = "no answer - unlock the phone and accept the USB debugging dialog"
        }
        return connected
    }

    // ---- packet io ------------------------------------------------------

    internal fun send(command: Int, arg0: Int, arg1: Int, payload: ByteArray?) {
        val out = output ?: throw IOException("not connected")
        synchronized(writeLock) {
            // Every chunk reuses the same command and args, and the whole loop holds writeLock, so
            // chunks from different callers never interleave.
            if (payload != null && payload.size > peerMaxData) {
                // Oversized payloads go out as several packets of at most peerMaxData bytes.
                var off = 0
                while (off < payload.size) {
                    val n = minOf(peerMaxData, payload.size - off)
                    out.write(AdbProtocol.packet(command, arg0, arg1, payload.copyOfRange(off, off + n)))
                    off += n
                }
            } else {
                out.write(AdbProtocol.packet(command, arg0, arg1, payload))
            }
            out.flush()
        }
    }

    private fun readLoop() {
        val header = ByteArray(24)
        try {
            while (true) {
                val inp = input ?: break
                inp.readFully(header)
                val bb = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN)
                val command = bb.int
                val arg0 = bb.int
                val arg1 = bb.int
                val length = bb.int
                bb.int; bb.int // checksum and magic, ignored
                val payload = if (length > 0) {
                    // Lengths above 64 MiB are refused before allocating. A length that reads as
                    // negative is not above 0, so it takes the empty-payload branch.
                    if (length > (1 shl 26)) throw IOException("payload too big")
                    ByteArray(length).also { inp.readFully(it) }
                } else ByteArray(0)

                when (command) {
                    AdbProtocol.A_CNXN -> {
                        // An arg1 of 0, a negative value or anything over 256 KiB falls back to
                        // 256 KiB, so send() never chunks larger than we announced.
                        peerMaxData = arg1.takeIf { it in 1..AdbProtocol.MAX_PAYLOAD } ?: AdbProtocol.MAX_PAYLOAD
                        banner = String(payload, Charsets.UTF_8).trim('\u0000')
                        connected = true
                        cnxnLatch.countDown()
                    }
                    AdbProtocol.A_AUTH -> {
                        if (arg0 == AdbProtocol.AUTH_TOKEN) {
                            // The first token gets a signature. A second token means the signature
                            // was not accepted, so the public key goes out instead. Only the
                            // reader thread touches sentSignature.
                            if (!sentSignature) {
                                sentSignature = true
                                send(AdbProtocol.A_AUTH, AdbProtocol.AUTH_SIGNATURE, 0, key.sign(payload))
                            } else {
                                // Already signed once and still not trusted: hand over the key.
                                send(AdbProtocol.A_AUTH, AdbProtocol.AUTH_RSAPUBLICKEY, 0, key.adbPublicKey())
                            }
                        }
                    }
                    // In replies from the device, arg1 is our local stream id and arg0 is the
                    // device's id.
                    AdbProtocol.A_OKAY -> streams[arg1]?.onOkay(arg0)
                    AdbProtocol.A_CLSE -> {
                        // The stream is removed before onClose, so no later packet can reach a
                        // closed stream.
                        streams.remove(arg1)?.onClose()
                    }
                    AdbProtocol.A_WRTE -> {
                        // A WRTE for an unknown id is still acknowledged with OKAY.
                        streams[arg1]?.onWrite(payload)
                        // Tell the device we are ready for more.
                        send(AdbProtocol.A_OKAY, arg1, arg0, null)
                    }
                }
            }
        } catch (e: Exception) {
            lastError = e.message ?: "connection lost"
        } finally {
            // Counting down here releases a connect() still waiting on the latch, and every open
            // stream is closed, whatever ended the loop.
            connected = false
            cnxnLatch.countDown()
            streams.values.forEach { it.onClose() }
            streams.clear()
            try { socket?.close() } catch (_: Exception) {}
        }
    }

    // ---- streams --------------------------------------------------------

    /** Open a stream for an OPEN destination such as "shell:ls" or "sync:". */
    fun open(service: String): AdbStream {
        if (!connected) throw IOException("not connected")
        // Ids start at 1, so 0 is never a local id.
        val id = nextId.getAndIncrement()
        val s = AdbStream(this, id)
        // The stream is registered before OPEN is sent, so the device's OKAY always finds it.
        streams[id] = s
        send(AdbProtocol.A_OPEN, id, 0, AdbProtocol.destination(service))
        // A stream that is not ready within 10 s is unregistered, so a late OKAY is dropped.
        if (!s.awaitReady(10_000)) {
            streams.remove(id)
            throw IOException("device refused: $service")
        }
        return s
    }

    /** Run a shell command and return stdout as text. */
    fun shell(command: String, timeoutMs: Long = 15_000): String {
        val s = open("shell:$command")
        val out = s.readAll(timeoutMs)
        s.close()
        return String(out, Charsets.UTF_8)
    }

    /** Run a command over "exec:" and return its raw output. */
    fun exec(command: String, timeoutMs: Long = 20_000): ByteArray {
        val s = open("exec:$command")
        val out = s.readAll(timeoutMs)
        s.close()
        return out
    }

    /** Pull "key=value" out of the banner, eg bannerProp("model"). */
    fun bannerProp(name: String): String {
        // The first occurrence wins, even inside a longer key. With banner
        // "device::ro.product.name=a;ro.product.model=b", bannerProp("model") matches inside
        // "ro.product.model=" and returns "b". A missing key gives "", and the last value runs to
        // the end.
        val needle = "$name="
        val i = banner.indexOf(needle)
        if (i < 0) return ""
        val rest = banner.substring(i + needle.length)
        val end = rest.indexOf(';')
        return if (end < 0) rest else rest.substring(0, end)
    }

    fun close() {
        // Closing the socket unblocks readFully in the reader, which then runs its finally block.
        connected = false
        try { socket?.close() } catch (_: Exception) {}
        readerThread?.interrupt()
    }
}
