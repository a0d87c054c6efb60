/*
 * Robolectric tests that drive MainActivity through its buttons, rows and dialogs against a Phone
 * process started for each test. They then check the status line, the text views and the lines the
 * phone recorded. start writes the saved device list into the "adbcenter" preferences before
 * building the activity, so Devices.load picks it up. By default start also connects all devices
 * and taps the first row to make it ACTIVE. Results from worker threads arrive through
 * runOnUiThread, so tests poll with waitFor, which idles the main looper, instead of asserting
 * right after a click.
 */
package com.valdetra.adbcenter

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.valdetra.adbcenter.adb.AdbKey
import java.io.File
import java.security.KeyPairGenerator
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** Each job of the main screen, through MainActivity, against the stand-in phone. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * A new Phone process is started for every test instance and closed in stop.
     */
    private val phone = Phone()
    private lateinit var a: MainActivity

    @After
    fun stop() {
        // Devices keeps its list between tests, so every connection is closed here before the
        // phone goes away.
        Devices.list.forEach { Devices.disconnect(it) }
        phone.close()
    }

    /** Starts the app with the phones on [ports] saved; connected and the first selected unless [connect] is false. */
    private fun start(vararg ports: Int = intArrayOf(phone.port), connect: Boolean = true) {
        val saved = ports.joinToString(",") { """{"host":"127.0.0.1","port":$it}""" }
        RuntimeEnvironment.getApplication().getSharedPreferences("adbcenter", 0).edit()
            .putString("devices", "[$saved]").commit()
        // setup runs onCreate, so Devices.load reads the entries written just above.
        a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        if (connect) {
            click(R.id.btnConnectAll)
            // Waits for the final status that connect posts once every device has been tried.
            waitFor { status().startsWith("connected ") }
            // Tapping the first row selects it, so it becomes the single ACTIVE target.
            row(0).performClick()
        }
    }

    private fun view(id: Int): View = a.findViewById(id)
    private fun click(id: Int) = view(id).performClick()
    private fun text(id: Int) = (view(id) as TextView).text.toString()
    private fun type(id: Int, s: String) = (view(id) as EditText).setText(s)
    private fun status() = text(R.id.lblStatus)
    private fun row(i: Int): View {
        // Idling lets the RecyclerView bind pending rows; the !! fails the test if row i is not
        // bound.
        shadowOf(Looper.getMainLooper()).idle()
        return (view(R.id.rvDevices) as RecyclerView).findViewHolderForAdapterPosition(i)!!.itemView
    }
    private fun rowText(i: Int) = row(i).findViewById<TextView>(R.id.txtSub).text.toString()
    private fun gridButton(grid: Int, label: String) = (view(grid) as ViewGroup).let { g ->
        (0 until g.childCount).map { g.getChildAt(it) as Button }.first { it.text == label }.performClick()
    }
    private fun dialog() = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
    private fun addEntry(entry: String) {
        (dialog().view as EditText).setText(entry)
        // The positive button runs add with the typed entry; idling then lets the dialog close.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }
    /**
     * Waits for an exact line, since the phone appends one line for each thing it receives.
     */
    private fun recorded(line: String) = waitFor { phone.record.lines().contains(line) }
    /**
     * Matches the final status that onTargets posts once every target is handled.
     */
    private fun done() = waitFor { ": done on " in status() }

    @Test
    fun startListsTheSavedDevicesAndTabsSwitchPanels() {
        // Nothing is connected, so nothing needs to listen on 5555; the test only checks the list
        // and the tabs.
        start(phone.port, 5555, connect = false)
        assertEquals("2 devices, 0 connected", text(R.id.lblCount))
        assertEquals("127.0.0.1:${phone.port}", row(0).findViewById<TextView>(R.id.txtHost).text.toString())
        click(R.id.tabKeys)
        assertEquals(listOf(View.GONE, View.GONE, View.VISIBLE),
            listOf(R.id.panelTools, R.id.panelApps, R.id.panelKeys).map { view(it).visibility })
    }

    @Test
    fun addKeepsTheDeviceAndRefusesBadEntries() {
        start(connect = false)
        // Each entry fails a different check: empty host, non-numeric port, and a port above
        // 65535.
        for (entry in listOf("", "phone.lan:x", "phone.lan:99999")) {
            click(R.id.btnAdd)
            addEntry(entry)
            assertTrue(status(), status().startsWith("not a device"))
        }
        click(R.id.btnAdd)
        addEntry("phone.lan")
        // Reloading from the preferences shows that add saved the new device.
        Devices.load(a)
        assertEquals(listOf("127.0.0.1:${phone.port}", "phone.lan:5555"), Devices.list.map { it.id })
    }

    @Test
    fun connectShowsTheModelOrTheReason() = Phone("--deny").use { denying ->
        start(phone.port, denying.port)
        assertEquals("Stub Phone  -  connected", rowText(0))
        assertEquals("connection lost", rowText(1))
        Devices.load(a)
        // The model survives a reload because connect saves the list at the end.
        assertEquals("Stub Phone", Devices.list[0].model)
    }

    @Test
    fun keysGoToTheActiveDeviceOrToAll() = Phone().use { other ->
        start(phone.port, other.port)
        // After start, only the first row is selected and shows "ACTIVE".
        assertEquals("ACTIVE", row(0).findViewById<TextView>(R.id.txtPick).text.toString())
        gridButton(R.id.gridKeys, "HOME")
        done()
        (view(R.id.chkAll) as CheckBox).isChecked = true
        gridButton(R.id.gridKeys, "BACK")
        done()
        // HOME went only to the ACTIVE phone. After "all" was ticked, BACK reached both phones, so
        // the first phone recorded "key 3" and "key 4".
        assertEquals(listOf("key 3", "key 4"), phone.record.lines().filter { it.isNotEmpty() })
        assertEquals(listOf("key 4"), other.record.lines().filter { it.isNotEmpty() })
    }

    @Test
    fun holdDisconnectsMirrorsAndRemoves() {
        start()
        row(0).performLongClick()
        // Item 1 is "Mirror", which starts MirrorActivity for this device.
        dialog().clickOnItem(1)
        val mirror = shadowOf(a).nextStartedActivity
        assertEquals(MirrorActivity::class.java.name, mirror.component!!.className)
        assertEquals("127.0.0.1:${phone.port}", mirror.getStringExtra(MirrorActivity.EXTRA_ID))
        row(0).performLongClick()
        // The device is online, so item 0 is "Disconnect".
        dialog().clickOnItem(0)
        assertEquals("Stub Phone  -  not connected", rowText(0))
        row(0).performLongClick()
        // Item 2 removes the device and saves the list, which the reload confirms.
        dialog().clickOnItem(2)
        Devices.load(a)
        assertEquals(0, Devices.list.size)
    }

    @Test
    fun specialKeyShowsTheCopyableCommand() {
        start()
        gridButton(R.id.gridKeys, "VOL +")
        // Waiting for the phone's line first, then for the done status, makes sure lblCmd has been
        // set.
        recorded("key 24")
        done()
        assertEquals("adb shell input keyevent VOLUME_UP", text(R.id.lblCmd))
        click(R.id.lblCmd)
        val clip = a.getSystemService(ClipboardManager::class.java).primaryClip!!
        assertEquals("adb shell input keyevent VOLUME_UP", clip.getItemAt(0).text.toString())
    }

    @Test
    fun typedKeyCodeIsSentAndAnEmptyOneIsNot() {
        start()
        click(R.id.btnSendKey)
        assertEquals("type a key code first", status())
        type(R.id.txtKeyCode, "66")
        click(R.id.btnSendKey)
        done()
        // The exact record shows that the empty key-code attempt sent nothing.
        assertEquals("key 66\n", phone.record)
    }

    @Test
    fun textIsTypedOnTheTarget() {
        start()
        type(R.id.txtType, "it's me")
        click(R.id.btnType)
        recorded("text it's me")
    }

    @Test
    fun shellOutputIsShown() {
        start()
        type(R.id.txtShell, "echo hello")
        click(R.id.btnShell)
        done()
        // The trailing newline is trimmed away, leaving the heading and the output.
        assertEquals("== 127.0.0.1:${phone.port}\nhello", text(R.id.txtOutput))
    }

    @Test
    fun quickAppLaunchesTheFirstInstalledCandidate() {
        start()
        gridButton(R.id.gridApps, "Telegram")
        // Telegram's candidates resolve to a package on the phone, and its launch is recorded.
        recorded("launch org.telegram.messenger/org.telegram.ui.LaunchActivity")
    }

    @Test
    fun pickedAppIsLaunched() {
        start()
        click(R.id.btnAllApps)
        waitFor { status().endsWith("apps on 127.0.0.1:${phone.port}") }
        dialog().clickOnItem(1) // com.android.settings, after com.android.chrome
        recorded("launch com.android.settings/.Settings")
    }

    @Test
    fun appOnNewDisplayOpensTheMirror() {
        start()
        (view(R.id.chkVirtual) as CheckBox).isChecked = true
        gridButton(R.id.gridApps, "Chrome")
        // Without a display size the button stops at the hint and starts nothing.
        assertEquals("type a display size first, for example 1080x1920/420", status())
        type(R.id.txtDisplaySize, "720x1280/320")
        gridButton(R.id.gridApps, "Chrome")
        waitFor { shadowOf(a).peekNextStartedActivity() != null }
        // Builds the mirror from the intent that MainActivity started, carrying the size and the
        // package.
        val mirror = Robolectric.buildActivity(MirrorActivity::class.java, shadowOf(a).nextStartedActivity).setup()
        recorded("launch com.android.chrome on new display 720x1280/320")
        waitFor { "Chrome  -  virtual display  720x1280" == mirror.get().findViewById<TextView>(R.id.lblInfo).text.toString() }
        mirror.destroy()
    }

    @Test
    fun screenshotIsSavedAsPng() {
        start()
        gridButton(R.id.gridTools, "Screenshot")
        waitFor { status().startsWith("saved ") }
        // The status reads "saved <path> (<n> bytes)", so the path is cut out between the prefix
        // and " (".
        val file = File(status().removePrefix("saved ").substringBefore(" ("))
        // Checks the first four bytes against the PNG file signature.
        assertEquals("\u0089PNG", String(file.readBytes().copyOf(4), Charsets.ISO_8859_1))
    }

    @Test
    fun infoIsShown() {
        start()
        gridButton(R.id.gridTools, "Info")
        done()
        assertTrue(text(R.id.txtOutput).contains("model    : Stub Phone\nbrand    : Valdetra\nandroid  : 14  (sdk 34)"))
        assertTrue(text(R.id.txtOutput).endsWith("battery  : 87 %"))
    }

    @Test
    fun actionWithoutTargetSendsNothing() {
        start(connect = false)
        gridButton(R.id.gridKeys, "HOME")
        assertEquals("no target: tap a connected device or tick all", status())
        // Without a target, nothing reaches the phone.
        assertEquals("", phone.record)
    }

    @Test
    fun keyFingerprintImportAndNewKey() {
        start(connect = false)
        gridButton(R.id.gridTools, "Key fingerprint")
        waitFor { status().startsWith("key fingerprint: ") }
        val first = status().substringAfter(": ")

        val adbkey = File(a.cacheDir, "adbkey")
        // Writes a new 2048-bit RSA private key in its Java encoded form as the file to import.
        adbkey.writeBytes(KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair().private.encoded)
        gridButton(R.id.gridTools, "Import key")
        val pick = shadowOf(a).nextStartedActivityForResult
        // Returning a result to the recorded picker intent routes it to onActivityResult with
        // PICK_KEY.
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(adbkey)))
        waitFor { status().startsWith("imported key") }
        assertEquals("imported key: " + AdbKey.get(a.filesDir).fingerprint(), status())
        assertNotEquals(first, AdbKey.get(a.filesDir).fingerprint())

        // An empty file must fail the import and keep the key in use.
        adbkey.writeText("")
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(adbkey)))
        waitFor { status().startsWith("imported key failed") }
        assertEquals("imported key failed: that file is empty", status())

        val imported = AdbKey.get(a.filesDir).fingerprint()
        gridButton(R.id.gridTools, "New key")
        waitFor { status().startsWith("new key: ") }
        // After "New key", the key in use is no longer the imported one.
        assertFalse(status().endsWith(imported))
    }
}
