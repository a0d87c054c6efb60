/*
 * Builds ADB wire packets: packet() writes a 24-byte little-endian header (command, arg0, arg1,
 * payload length, byte-sum checksum, inverted command) and then the payload. destination() gives a
 * UTF-8 service name ending in one zero byte, and Message holds a parsed packet.
 */
package com.valdetra.adbcenter.adb

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** ADB packet format. */
internal object AdbProtocol {

    const val A_CNXN = 0x4E584E43
    const val A_AUTH = 0x48545541
    const val A_OPEN = 0x4E45504F
    const val A_OKAY = 0x59414B4F
    const val A_CLSE = 0x45534C43
    const val A_WRTE = 0x45545257

    const val AUTH_TOKEN = 1
    const val AUTH_SIGNATURE = 2
    const val AUTH_RSAPUBLICKEY = 3

    const val VERSION = 0x01000000
    const val MAX_PAYLOAD = 256 * 1024

    const val CONNECT_BANNER = "host::features=cmd,stat_v2,shell_v2"

    fun packet(command: Int, arg0: Int, arg1: Int, payload: ByteArray?): ByteArray {
        // A null payload becomes empty, so the packet is just the 24-byte header with length and
        // checksum both 0.
        val data = payload ?: ByteArray(0)
        val bb = ByteBuffer.allocate(24 + data.size).order(ByteOrder.LITTLE_ENDIAN)
        bb.putInt(command)
        bb.putInt(arg0)
        bb.putInt(arg1)
        bb.putInt(data.size)
        bb.putInt(checksum(data))
        bb.putInt(command.inv())
        bb.put(data)
        return bb.array()
    }

    private fun checksum(data: ByteArray): Int {
        var sum = 0
        // Each byte is added unsigned, so 0xFF adds 255, not -1.
        data.forEach { sum += it.toInt() and 0xFF }
        return sum
    }

    /** Parsed ADB packet. */
    class Message(val command: Int, val arg0: Int, val arg1: Int, val payload: ByteArray)

    fun destination(service: String): ByteArray {
        val out = ByteArrayOutputStream()
        out.write(service.toByteArray(Charsets.UTF_8))
        out.write(0)
        return out.toByteArray()
    }
}
