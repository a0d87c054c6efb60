/*
 * Keeps the device list, stored as a JSON array of host, port and model in shared preferences,
 * plus a map from device id to an open AdbConnection. State and selection are not stored, so after
 * load each device is unselected and "not connected". connect reuses a live connection or opens
 * one, writing state text and model onto the Device, and disconnect and remove close it. targets
 * combines selection and liveness to choose which devices receive commands.
 */
package com.valdetra.adbcenter

import android.content.Context

import com.valdetra.adbcenter.adb.AdbConnection
import com.valdetra.adbcenter.adb.AdbKey

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

import org.json.JSONArray
import org.json.JSONObject

// Singleton holding the persisted device list and one
// live AdbConnection per connected device.
object Devices {
    private const val PREFS = "adbcenter"
    private const val KEY_LIST = "devices"

    /**
     * Copy-on-write iteration works on a snapshot, so reading the list during add or remove does
     * not throw.
     */
    val list = CopyOnWriteArrayList<Device>()
    /**
     * Keyed by the "host:port" id, so two Device objects with equal host and port share one entry.
     */
    private val conns = ConcurrentHashMap<String, AdbConnection>()

    fun load(ctx: Context) {
        list.clear()
        val raw = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_LIST, "[]")
        try {
            val arr = JSONArray(raw)
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                // A missing port defaults to 5555, and a missing host throws, so the catch drops
                // that entry and the rest while keeping earlier ones.
                val d = Device(o.getString("host"), o.optInt("port", 5555))
                d.model = o.optString("model", "")
                list.add(d)
            }
        } catch (_: Exception) {
        }
    }

    fun save(ctx: Context) {
        val arr = JSONArray()
        for (d in list) {
            arr.put(
                JSONObject().apply {
                    put("host", d.host)
                    put("port", d.port)
                    put("model", d.model)
                }
            )
        }
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_LIST, arr.toString()).apply()
    }

    /**
     * Nothing is persisted here; callers must call save.
     */
    fun add(host: String, port: Int): Device {
        list.firstOrNull { it.host == host && it.port == port }?.let { return it }
        val d = Device(host, port)
        list.add(d)
        return d
    }

    fun remove(d: Device) {
        disconnect(d)
        list.remove(d)
    }

    /**
     * A dropped connection stays in the map until connect or disconnect removes it, and this
     * returns null meanwhile.
     */
    fun connection(d: Device): AdbConnection? = conns[d.id]?.takeIf { it.connected }

    fun connect(ctx: Context, d: Device): Boolean {
        connection(d)?.let {
            d.state = "connected"
            return true
        }
        conns.remove(d.id)?.close()

        val key = AdbKey.get(ctx.filesDir)
        val conn = AdbConnection(d.host, d.port, key)
        d.state = "connecting"
        val ok = conn.connect()
        if (ok) {
            conns[d.id] = conn
            d.state = "connected"
            // Prefer the model from the connection banner; fall back to
            // shell getprop when the banner does not carry it.
            conn.bannerProp("ro.product.model").takeIf { it.isNotEmpty() }?.let { d.model = it }
            // Only when neither the banner nor the stored model supplies a value.
            if (d.model.isEmpty()) {
                d.model = conn.shell("getprop ro.product.model").trim()
            }
        } else {
            // The connection's error text becomes the state shown in the row subtitle.
            d.state = conn.lastError ?: "not connected"
            conn.close()
        }
        return ok
    }

    fun disconnect(d: Device) {
        conns.remove(d.id)?.close()
        d.state = "not connected"
    }

    fun connectedDevices(): List<Device> = list.filter { connection(it) != null }
    fun selectedDevices(): List<Device> = list.filter { it.selected }

    // Only connected devices are returned; with `all` the selection is ignored.
    fun targets(all: Boolean): List<Device> =
        if (all) {
            connectedDevices()
        } else {
            // Selected devices without a live connection are skipped.
            selectedDevices().filter { connection(it) != null }
        }
}
