/*
 * Pushes a byte array to a device path over a "sync:" stream. It sends SEND with "path,mode", then
 * the data in DATA chunks, then DONE, and reads one 8-byte reply whose ASCII status decides
 * success. QUIT follows an OKAY, and once the stream opens it is closed on every path.
 */
package com.valdetra.adbcenter.adb

import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Minimal ADB "sync" push - the binary file protocol used by `adb push`. */
internal object AdbSync {

    /**
     * Each request is a 4-byte ASCII id plus a little-endian int; an id longer than four bytes
     * overflows the 8-byte buffer.
     */
    private fun request(id: String, value: Int): ByteArray {
        val bb = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN)
        bb.put(id.toByteArray(Charsets.US_ASCII))
        bb.putInt(value)
        return bb.array()
    }

    /** Push [data] to [remotePath] on the device. Returns an error string, or null on success. */
    fun push(conn: AdbConnection, data: ByteArray, remotePath: String, mode: Int = 33188 /* regular file, rw-r--r-- */): String? {
        val stream = try {
            conn.open("sync:")
        } catch (e: Exception) {
            return "sync service refused: ${e.message}"
        }
        try {
            val pathAndMode = "$remotePath,$mode".toByteArray(Charsets.UTF_8)
            stream.write(request("SEND", pathAndMode.size) + pathAndMode)

            // Data goes out in 60 KiB chunks, so 150,000 bytes are sent as 61,440, 61,440 and
            // 27,120.
            val chunk = 60 * 1024
            var off = 0
            while (off < data.size) {
                val n = minOf(chunk, data.size - off)
                stream.write(request("DATA", n) + data.copyOfRange(off, off + n))
                off += n
            }
            // DONE carries the current time in Unix seconds.
            stream.write(request("DONE", (System.currentTimeMillis() / 1000).toInt()))

            val reply = stream.readExactly(8, 15_000) ?: return "no answer from sync"
            val status = String(reply, 0, 4, Charsets.US_ASCII)
            if (status != "OKAY") {
                // On failure, the reply's second int is the length of the error message that
                // follows it.
                val len = ByteBuffer.wrap(reply, 4, 4).order(ByteOrder.LITTLE_ENDIAN).int
                val msg = stream.readExactly(len, 5_000)
                return "push failed: ${msg?.toString(Charsets.UTF_8) ?: status}"
            }
            stream.write(request("QUIT", 0))
        } catch (e: Exception) {
            return "push error: ${e.message}"
        } finally {
            stream.close()
        }
        return null
    }
}
