/*
 * Tests the ADB client against a stub phone: first connect sends the key, a later connect signs
 * its token, a refused key leaves a reason, and a write blocks until its own OKAY. Phone serves a
 * device on a local port and keeps its files in its own directory. Devices.connect fills the
 * device's model and state, and Devices.connection returns the live link used for shell and sync
 * push. The last test plays the device by hand, with a latch choosing when the acking OKAY goes
 * out.
 */
package com.valdetra.adbcenter.adb

import com.valdetra.adbcenter.Device
import com.valdetra.adbcenter.Devices
import com.valdetra.adbcenter.Phone
import java.io.DataInputStream
import java.io.File
import java.net.ServerSocket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AdbTest {
    /**
     * Robolectric's application gives the filesDir from which AdbKey.get takes the client key.
     */
    private val ctx = RuntimeEnvironment.getApplication()

    @Test
    fun connectsBySendingTheKeyThenBySignature() = Phone().use { phone ->
        val d = Device("127.0.0.1", phone.port)
        assertTrue(Devices.connect(ctx, d))
        assertEquals("Stub Phone", d.model)
        val c = Devices.connection(d)!!
        assertEquals("hi\n", c.shell("echo hi"))
        assertNull(AdbSync.push(c, "pushed".toByteArray(), "/sdcard/x.txt"))
        assertEquals("pushed", File(phone.dir, "sdcard/x.txt").readText())

        // The phone now trusts the key: the next connection signs its token and sends no key.
        val keys = File(phone.dir, "adb_keys").readText()
        Devices.disconnect(d)
        assertTrue(Devices.connect(ctx, d))
        assertEquals(keys, File(phone.dir, "adb_keys").readText())
        Devices.disconnect(d)
    }

    @Test
    fun refusedKeyLeavesTheReasonAsState() = Phone("--deny").use { phone ->
        val d = Device("127.0.0.1", phone.port)
        // A refused connect returns false and reports why through the device's state, not by
        // throwing.
        assertFalse(Devices.connect(ctx, d))
        assertEquals("connection lost", d.state)
    }

    @Test
    fun aWriteWaitsForTheOkayThatAcksIt() = ServerSocket(0).use { server ->
        val ack = CountDownLatch(1)
        // A phone that accepts the stream at once but acks its first WRTE only when told to.
        thread(isDaemon = true) {
            server.accept().use { s ->
                val inp = DataInputStream(s.getInputStream())
                // An ADB packet is a 24-byte header whose bytes 12 to 15 hold the payload length
                // in little-endian order, so reading that many more bytes consumes the whole
                // packet.
                fun skipPacket() = ByteArray(24).let {
                    inp.readFully(it)
                    inp.readFully(ByteArray(ByteBuffer.wrap(it, 12, 4).order(ByteOrder.LITTLE_ENDIAN).int))
                }
                skipPacket() // CNXN
                val banner = "device::".toByteArray()
                s.getOutputStream().write(AdbProtocol.packet(AdbProtocol.A_CNXN, AdbProtocol.VERSION, AdbProtocol.MAX_PAYLOAD, banner))
                skipPacket() // OPEN
                // This OKAY accepts the OPEN, giving 9 as the phone's stream id and addressing the
                // client's stream as 1.
                s.getOutputStream().write(AdbProtocol.packet(AdbProtocol.A_OKAY, 9, 1, null))
                skipPacket() // WRTE
                ack.await()
                // Only this second OKAY acknowledges the WRTE, which should let the blocked write
                // return.
                s.getOutputStream().write(AdbProtocol.packet(AdbProtocol.A_OKAY, 9, 1, null))
            }
        }
        val c = AdbConnection("127.0.0.1", server.localPort, AdbKey.get(ctx.filesDir))
        assertTrue(c.connect())
        val stream = c.open("sync:")
        val writing = thread { stream.write("SEND") }
        // Half a second is enough for write to return if it took the open's OKAY as its ack.
        writing.join(500)
        assertTrue("the OKAY of the open acks no write", writing.isAlive)
        ack.countDown()
        writing.join(5_000)
        assertFalse(writing.isAlive)
        c.close()
    }
}
