/*
 * Robolectric tests of Devices persistence, DeviceAdapter rows and MirrorActivity with an unknown
 * device, none of which need a phone process. clear empties Devices.list before each test because
 * the list keeps state between tests. The adapter test measures and lays out a RecyclerView by
 * hand so that it creates its rows. The load test shows that loading keeps the entries before the
 * first one without a host and drops the rest.
 */
package com.valdetra.adbcenter

import android.content.Intent
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private val ctx = RuntimeEnvironment.getApplication()

    @Before
    fun clear() = Devices.list.clear()

    @Test
    fun mirrorOfUnknownDeviceSaysNotFound() {
        val intent = Intent(ctx, MirrorActivity::class.java).putExtra(MirrorActivity.EXTRA_ID, "10.9.9.9:5555")
        val a = Robolectric.buildActivity(MirrorActivity::class.java, intent).setup().get()
        // An id that is not in Devices.list makes the mirror show "device not found".
        assertEquals("device not found", a.findViewById<TextView>(R.id.lblInfo).text.toString())
    }

    @Test
    fun adapterShowsOneRowPerDevice() {
        Devices.add("h1", 5555).model = "Pixel"
        Devices.add("h2", 7000)
        // Both adapter callbacks are empty; only the bound text is checked.
        val rv = RecyclerView(ctx).apply { layoutManager = LinearLayoutManager(ctx); adapter = DeviceAdapter({}, {}) }
        val root = FrameLayout(ctx).apply { addView(rv) }
        // Measuring and laying out makes the RecyclerView create its rows without an activity.
        root.measure(1000, 1000)
        root.layout(0, 0, 1000, 1000)
        assertEquals(2, rv.childCount)
        val rows = (0..1).map { i ->
            val row = rv.getChildAt(i)
            row.findViewById<TextView>(R.id.txtHost).text.toString() + " | " + row.findViewById<TextView>(R.id.txtSub).text
        }
        // The model and "  -  " appear only when a model is set; h2 shows just "not connected".
        assertEquals(listOf("h1:5555 | Pixel  -  not connected", "h2:7000 | not connected"), rows)
    }

    @Test
    fun saveThenLoadKeepsHostPortAndModel() {
        Devices.add("h1", 7001).model = "Pixel"
        Devices.save(ctx)
        Devices.list.clear()
        Devices.load(ctx)
        assertEquals(listOf("h1:7001 Pixel"), Devices.list.map { "${it.id} ${it.model}" })
    }

    @Test
    fun loadKeepsTheEntriesBeforeOneWithoutHost() {
        ctx.getSharedPreferences("adbcenter", 0).edit()
            .putString("devices", """[{"host":"a","port":1},{"port":2},{"host":"c"}]""").commit()
        Devices.load(ctx)
        // Only "a:1" stays: the entry without a host stops loading, so the later "c" entry is
        // dropped too.
        assertEquals(listOf("a:1"), Devices.list.map { it.id })
    }
}
