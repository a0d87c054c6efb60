/*
 * Drives the main screen. It loads the saved devices into a RecyclerView, builds the Tools, Apps
 * and Keys buttons, and turns each tap into work on the target devices. Device actions go through
 * onTargets. It reads the targets from Devices.targets on the UI thread, runs a job for each
 * connected target on a new Thread, and posts the joined output, the last non-empty adb command
 * and a done count back with runOnUiThread. openApp and pickApp narrow the work to the first
 * target when one device is needed, and withKey wraps changes to the app's ADB key. Devices holds
 * the device state, so refresh has to follow every change to it to keep the rows and counts in
 * step.
 */
package com.valdetra.adbcenter

import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.GridLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.valdetra.adbcenter.adb.AdbConnection
import com.valdetra.adbcenter.adb.AdbKey
import java.io.File

/**
 * The app's start: the saved devices, and the Tools / Apps / Keys panels that act on the target
 * devices (the ACTIVE ones, or every connected one with "all").
 *
 * Device work runs on a worker [Thread]; results come back with runOnUiThread.
 */
class MainActivity : AppCompatActivity() {

    /**
     * PICK_KEY is the request code that ties the file picker's answer back to onActivityResult.
     * NO_TARGET is the status shown whenever Devices.targets comes back empty.
     */
    companion object {
        private const val PICK_KEY = 1
        private const val NO_TARGET = "no target: tap a connected device or tick all"
    }

    private lateinit var adapter: DeviceAdapter
    private lateinit var lblCount: TextView
    private lateinit var lblStatus: TextView
    /**
     * Shows the adb command line that the last device action stood for; a tap copies it to the
     * clipboard.
     */
    private lateinit var lblCmd: TextView
    private lateinit var txtOutput: TextView
    private lateinit var chkAll: CheckBox
    /**
     * When ticked, openApp takes the new-virtual-display mirror path instead of launching on every
     * target.
     */
    private lateinit var chkVirtual: CheckBox

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        lblCount = findViewById(R.id.lblCount)
        lblStatus = findViewById(R.id.lblStatus)
        lblCmd = findViewById(R.id.lblCmd)
        txtOutput = findViewById(R.id.txtOutput)
        chkAll = findViewById(R.id.chkAll)
        chkVirtual = findViewById(R.id.chkVirtual)

        // Loads before the adapter is built, so the first refresh counts and draws the saved
        // devices.
        Devices.load(this)
        // The tests select a row with a tap and open the hold menu with a long press.
        adapter = DeviceAdapter(::toggle, ::hold)
        findViewById<RecyclerView>(R.id.rvDevices).also {
            it.layoutManager = LinearLayoutManager(this)
            it.adapter = adapter
        }
        refresh()

        // Each tab shows its own panel and hides the others.
        val panels = listOf(R.id.panelTools, R.id.panelApps, R.id.panelKeys).map { findViewById<View>(it) }
        // Tabs and panels are matched by index, so both lists must keep the same order: tab i
        // shows panel i and hides every other panel.
        listOf(R.id.tabTools, R.id.tabApps, R.id.tabKeys).forEachIndexed { i, tab ->
            findViewById<View>(tab).setOnClickListener {
                panels.forEachIndexed { j, p -> p.visibility = if (i == j) View.VISIBLE else View.GONE }
            }
        }

        findViewById<Button>(R.id.btnAdd).setOnClickListener { askAdd() }
        findViewById<Button>(R.id.btnConnectAll).setOnClickListener { connectAll() }
        lblCmd.setOnClickListener {
            // Copies only when a command has been shown. onTargets writes lblCmd only when a job
            // returns a non-empty string.
            if (lblCmd.text.isNotEmpty()) {
                getSystemService(ClipboardManager::class.java)
                    .setPrimaryClip(ClipData.newPlainText("adb command", lblCmd.text))
                status("command copied")
            }
        }

        // ---- keys ----
        val gridKeys = findViewById<GridLayout>(R.id.gridKeys)
        // Each key job returns its command line so lblCmd shows the adb equivalent. For example,
        // the VOL + button leaves "adb shell input keyevent VOLUME_UP" there.
        for (k in Ops.KEYS) addButton(gridKeys, k.label) {
            onTargets(k.label) { _, c, _ -> Ops.sendKey(c, k.code); "adb shell input keyevent ${k.name}" }
        }
        findViewById<Button>(R.id.btnSendKey).setOnClickListener {
            // toIntOrNull turns empty or non-numeric input into null, which ends the click with a
            // hint; "66" becomes key code 66.
            val code = field(R.id.txtKeyCode).toIntOrNull()
                ?: return@setOnClickListener status("type a key code first")
            // The job's result is whatever Ops.sendKey returns, so a null from it is logged as a
            // failure for that device.
            onTargets("key $code") { _, c, _ -> Ops.sendKey(c, code) }
        }
        findViewById<Button>(R.id.btnType).setOnClickListener {
            val text = field(R.id.txtType)
            if (text.isEmpty()) return@setOnClickListener status("type some text first")
            onTargets("type") { _, c, _ -> Ops.sendText(c, text) }
        }
        findViewById<Button>(R.id.btnShell).setOnClickListener {
            val cmd = field(R.id.txtShell)
            if (cmd.isEmpty()) return@setOnClickListener status("type a shell command first")
            // Each device's output starts with "== id" so that results from several targets stay
            // apart. trimEnd drops trailing newlines before a single one is added back.
            onTargets("shell") { d, c, out ->
                out.append("== ${d.id}\n").append(c.shell(cmd).trimEnd()).append('\n')
                "adb shell $cmd"
            }
        }

        // ---- apps ----
        val gridApps = findViewById<GridLayout>(R.id.gridApps)
        // Ops.resolvePackage picks one of the app's candidate packages. A null from it makes
        // openApp report a failure or "not installed".
        for (app in Ops.QUICK_APPS) addButton(gridApps, app.label) { openApp(app.label) { d, c -> Ops.resolvePackage(c, d.id, app.packages) } }
        findViewById<Button>(R.id.btnAllApps).setOnClickListener { pickApp() }

        // ---- tools ----
        val gridTools = findViewById<GridLayout>(R.id.gridTools)
        addButton(gridTools, "Screenshot") {
            // The output goes to lblStatus instead of txtOutput. Because show is written after the
            // done message, the "saved ..." line replaces that message, and the tests wait for it.
            onTargets("screenshot", lblStatus) { d, c, out ->
                val png = Ops.screenshot(c)
                // An empty byte array counts as a failure: returning null makes onTargets log
                // "<id>: screenshot failed".
                if (png.isEmpty()) return@onTargets null
                val f = File(filesDir, "screenshot-${d.host}_${d.port}-${System.currentTimeMillis()}.png")
                f.writeBytes(png)
                out.append("saved ${f.path} (${png.size} bytes)\n")
                "adb exec-out screencap -p > ${f.name}"
            }
        }
        addButton(gridTools, "Info") {
            // Returns "" so the device is counted as done while lblCmd keeps its earlier command.
            onTargets("info") { d, c, out -> out.append("== ${d.id}\n").append(Ops.info(c)).append('\n'); "" }
        }
        // The change is empty, so this only reads the key in use and shows its fingerprint.
        addButton(gridTools, "Key fingerprint") { withKey("key fingerprint") { } }
        addButton(gridTools, "Import key") {
            // The picked file comes back through onActivityResult with request code PICK_KEY.
            @Suppress("DEPRECATION")
            startActivityForResult(
                Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE), PICK_KEY)
        }
        addButton(gridTools, "New key") {
            withKey("new key") {
                // Both key files are deleted and AdbKey.reset is called before withKey reads the
                // key through AdbKey.get. The tests check that the fingerprint afterwards differs
                // from the imported one.
                File(filesDir, "adbkey.pri").delete()
                File(filesDir, "adbkey.pub").delete()
                AdbKey.reset()
            }
        }
    }

    private fun status(text: String) { lblStatus.text = text }

    /**
     * Trimming means callers treat input made only of spaces as empty.
     */
    private fun field(id: Int): String = findViewById<EditText>(id).text.toString().trim()

    private fun addButton(grid: GridLayout, label: String, onClick: () -> Unit) {
        // isAllCaps is off so labels such as "VOL +" appear as written; the tests find buttons by
        // that exact text.
        grid.addView(Button(this).apply { text = label; isAllCaps = false; setOnClickListener { onClick() } })
    }

    private fun refresh() {
        adapter.notifyDataSetChanged()
        // Both counts are read at refresh time, for example "2 devices, 0 connected" before any
        // connect.
        lblCount.text = "${Devices.list.size} devices, ${Devices.connectedDevices().size} connected"
    }

    // ---- devices ----

    private fun toggle(d: Device) {
        d.selected = !d.selected
        refresh()
    }

    private fun hold(d: Device) {
        // The first item and its action are fixed when the menu is built. If the connection drops
        // while the menu is open, "Disconnect" still disconnects.
        val online = Devices.connection(d) != null
        AlertDialog.Builder(this)
            .setTitle(d.id)
            .setItems(arrayOf(if (online) "Disconnect" else "Connect", "Mirror", "Remove")) { _, which ->
                when (which) {
                    0 -> if (online) { Devices.disconnect(d); refresh() } else connect(listOf(d))
                    // The mirror title falls back to the id when no model has been stored.
                    1 -> startActivity(Intent(this, MirrorActivity::class.java)
                        .putExtra(MirrorActivity.EXTRA_ID, d.id)
                        .putExtra(MirrorActivity.EXTRA_TITLE, d.model.ifEmpty { d.id }))
                    else -> { Devices.remove(d); Devices.save(this); refresh(); status("removed ${d.id}") }
                }
            }
            .show()
    }

    private fun askAdd() {
        val input = EditText(this).apply { hint = "host or host:port"; setSingleLine() }
        AlertDialog.Builder(this)
            .setTitle("Add device")
            .setView(input)
            .setPositiveButton("Add") { _, _ -> add(input.text.toString().trim()) }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /** Takes "host" or "host:port"; the port is 5555 when left out. */
    private fun add(entry: String) {
        val host = entry.substringBefore(':')
        // "phone.lan" gives 5555, "phone.lan:7000" gives 7000, and "phone.lan:x" or "phone.lan:"
        // give null.
        val port = if (':' in entry) entry.substringAfter(':').toIntOrNull() else 5555
        // "" fails on the host, "phone.lan:x" on the null port, and "phone.lan:99999" on the
        // range.
        if (host.isEmpty() || host.any { it.isWhitespace() } || port == null || port !in 1..65535) {
            status("not a device: \"$entry\" - type host or host:port")
            return
        }
        // The entry is saved at once, so it survives a restart even if it never connects.
        val d = Devices.add(host, port)
        Devices.save(this)
        refresh()
        status("added ${d.id}")
    }

    private fun connectAll() {
        // toList copies the list, so the worker walks a snapshot even if devices are added or
        // removed meanwhile.
        if (Devices.list.isEmpty()) status("add a device first") else connect(Devices.list.toList())
    }

    private fun connect(devices: List<Device>) {
        // Marks every device first so its row shows "connecting" before the worker starts.
        devices.forEach { it.state = "connecting" }
        refresh()
        status("connecting ${devices.size} device(s) ...")
        Thread {
            for (d in devices) {
                // Devices connect one after another. Each one posts its own refresh, so rows
                // update as each attempt ends.
                Devices.connect(this, d)
                runOnUiThread { refresh() }
            }
            runOnUiThread {
                // The model is stored, so the list shows it before the next connect.
                Devices.save(this)
                refresh()
                // Counts the devices that hold a connection at the end. For example, if one of two
                // is refused, this reads "connected 1 of 2".
                status("connected ${devices.count { Devices.connection(it) != null }} of ${devices.size}")
            }
        }.start()
    }

    // ---- actions on the targets ----

    /**
     * Runs [job] on a worker thread for each target device. [job] returns the adb command it stood
     * for ("" for none), or null when it could not act; what it writes to its builder goes to [show].
     */
    private fun onTargets(
        what: String,
        show: TextView = txtOutput,
        job: (Device, AdbConnection, StringBuilder) -> String?,
    ) {
        // Targets are read on the UI thread before the worker starts, so ticking "all" later does
        // not change a running action.
        val targets = Devices.targets(chkAll.isChecked)
        if (targets.isEmpty()) return status(NO_TARGET)
        status("$what ...")
        Thread {
            val out = StringBuilder()
            var cmd = ""
            var done = 0
            for (d in targets) {
                // A target without a connection is skipped without a line. It does not raise done,
                // but it still counts in targets.size.
                val c = Devices.connection(d) ?: continue
                try {
                    val r = job(d, c, out)
                    // null adds a failure line. The last non-empty command across the targets is
                    // the one shown.
                    if (r == null) out.append("${d.id}: $what failed\n") else { done++; if (r.isNotEmpty()) cmd = r }
                } catch (e: Exception) {
                    // Each device's exception is caught, so one failing device does not stop the
                    // rest.
                    out.append("${d.id}: ${e.message}\n")
                }
            }
            runOnUiThread {
                if (cmd.isNotEmpty()) lblCmd.text = cmd
                status("$what: done on $done of ${targets.size} device(s)")
                // Output replaces show's text only when something was written; otherwise the
                // previous output stays.
                if (out.isNotEmpty()) show.text = out.trim()
            }
        }.start()
    }

    /** The first target device, or null after saying that there is none. */
    private fun firstTarget(): Device? =
        Devices.targets(chkAll.isChecked).firstOrNull().also { if (it == null) status(NO_TARGET) }

    /**
     * Launches the package that [pkgOf] picks on each target, or, with chkVirtual, mirrors the
     * first target with the app started on a new virtual display.
     */
    private fun openApp(label: String, pkgOf: (Device, AdbConnection) -> String?) {
        if (!chkVirtual.isChecked) {
            // Without chkVirtual, every target gets a launch. A null package makes the job return
            // null, so that device is logged as failed.
            return onTargets(label) { d, c, _ -> pkgOf(d, c)?.let { Ops.launch(c, it) } }
        }
        val size = field(R.id.txtDisplaySize)
        // The size text is passed through as typed, for example 720x1280/320.
        if (size.isEmpty()) return status("type a display size first, for example 1080x1920/420")
        val d = firstTarget() ?: return
        Thread {
            // pkgOf runs on the worker because it may query the device; the result is null if the
            // device has no connection.
            val pkg = Devices.connection(d)?.let { pkgOf(d, it) }
            runOnUiThread {
                if (pkg == null) return@runOnUiThread status("$label is not installed on ${d.id}")
                startActivity(Intent(this, MirrorActivity::class.java)
                    .putExtra(MirrorActivity.EXTRA_ID, d.id)
                    .putExtra(MirrorActivity.EXTRA_NEW_DISPLAY, size)
                    .putExtra(MirrorActivity.EXTRA_START_APP, pkg)
                    .putExtra(MirrorActivity.EXTRA_TITLE, label))
            }
        }.start()
    }

    /** Lists the first target's apps to pick from, then opens the one picked. */
    private fun pickApp() {
        val d = firstTarget() ?: return
        status("listing apps on ${d.id} ...")
        Thread {
            // A missing connection or any exception gives an empty list, which ends with the "no
            // apps listed" status.
            val apps = try { Devices.connection(d)?.let { Ops.listApps(it) } ?: emptyList() } catch (_: Exception) { emptyList() }
            runOnUiThread {
                if (apps.isEmpty()) return@runOnUiThread status("no apps listed on ${d.id}")
                status("${apps.size} apps on ${d.id}")
                AlertDialog.Builder(this)
                    .setTitle("Open an app")
                    .setItems(apps.map { it.second }.toTypedArray()) { _, i ->
                        openApp(apps[i].second) { _, _ -> apps[i].first }
                    }
                    .show()
            }
        }.start()
    }

    // ---- the app's ADB key ----

    /** Runs [change] on a worker thread, then shows the fingerprint of the key in use. */
    private fun withKey(what: String, change: () -> Unit) {
        // Both the change and the fingerprint read run off the UI thread. Any exception becomes a
        // "failed" status instead of a crash.
        Thread {
            val text = try {
                change()
                "$what: " + AdbKey.get(filesDir).fingerprint()
            } catch (e: Exception) {
                "$what failed: ${e.message}"
            }
            runOnUiThread { status(text) }
        }.start()
    }

    /**
     * Receives the picker result that the "Import key" button requests.
     */
    @Deprecated("startActivityForResult is how the key file comes back")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        @Suppress("DEPRECATION")
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        // Returns for other requests, for a cancelled pick and for a result without a URI.
        if (requestCode != PICK_KEY || resultCode != RESULT_OK || uri == null) return
        withKey("imported key") {
            // A stream that cannot be opened becomes an empty array; the tests show that
            // importPrivateKey rejects it with "that file is empty".
            val raw = contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: ByteArray(0)
            AdbKey.importPrivateKey(filesDir, raw)
        }
    }
}
