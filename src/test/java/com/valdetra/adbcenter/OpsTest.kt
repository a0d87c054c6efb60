/*
 * Calls Ops directly over an AdbConnection to a Phone process. Each test shapes the phone's
 * answers by writing files into the phone's directory before the call. conn connects on first use
 * and asserts that the connection succeeded; stop closes it, then the phone.
 */
package com.valdetra.adbcenter

import com.valdetra.adbcenter.adb.AdbConnection
import com.valdetra.adbcenter.adb.AdbKey
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules of Ops that the jobs' tests do not reach, against the stand-in phone. */
@RunWith(RobolectricTestRunner::class)
class OpsTest {
    private val phone = Phone()
    private val conn by lazy {
        AdbConnection("127.0.0.1", phone.port, AdbKey.get(RuntimeEnvironment.getApplication().filesDir))
            .also { assertTrue(it.connect()) }
    }

    @After
    fun stop() {
        conn.close()
        phone.close()
    }

    /**
     * The "packages" file lists what the phone reports as installed, one entry per line.
     */
    private fun packages(text: String) = File(phone.dir, "packages").writeText(text)

    @Test
    fun resolvePackageTakesTheFirstInstalledOrTheFirstCandidateWithoutAList() {
        packages("com.whatsapp.w4b/.Main\n")
        // The first candidate that is on the list wins, even though com.whatsapp comes first among
        // the candidates.
        assertEquals("com.whatsapp.w4b", Ops.resolvePackage(conn, "${phone.port}", listOf("com.whatsapp", "com.whatsapp.w4b")))
        assertNull(Ops.resolvePackage(conn, "${phone.port}", listOf("com.android.chrome")))
        packages("")
        // With an empty package list, the first candidate is returned unchecked.
        assertEquals("com.x", Ops.resolvePackage(conn, "${phone.port}-empty", listOf("com.x", "com.y")))
    }

    @Test
    fun launchFallsBackToMonkeyAndFailsForAnUnknownPackage() {
        packages("org.old.app\n")
        // A package listed without a component is launched by the monkey fallback, whose command
        // is returned.
        assertEquals("adb shell monkey -p org.old.app", Ops.launch(conn, "org.old.app"))
        assertNull(Ops.launch(conn, "org.missing"))
        // Only the known package was launched; the missing one left no line.
        assertEquals("launch org.old.app\n", phone.record)
    }

    @Test
    fun infoShowsAQuestionMarkWithoutBatteryLevel() {
        // An empty battery file makes info print "?" for the level.
        File(phone.dir, "battery").writeText("")
        assertTrue(Ops.info(conn).endsWith("battery  : ? %"))
    }
}
