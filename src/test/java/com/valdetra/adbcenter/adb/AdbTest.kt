package com.valdetra.adbcenter.adb

import com.valdetra.adbcenter.Device
import com.valdetra.adbcenter.Devices
import com.valdetra.adbcenter.Phone
import java.io.File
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
        assertFalse(Devices.connect(ctx, d))
        assertEquals("connection lost", d.state)
    }
}
