/*
 * Robolectric tests of the mirror screen opened for a device connected to a Phone process.
 * ShadowDrawingSurfaceView gives SurfaceView a FakeSurfaceHolder whose surface is backed by a
 * SurfaceTexture, so the activity has a real Surface. Tests fire surface changes through that
 * holder to let the screen go live. mirror connects the device through Devices before building the
 * activity, which finds the device by EXTRA_ID. One test checks the info line and that touches and
 * the back button reach the phone. The other checks that destroying the screen while the phone is
 * stalled leaves no uncaught exception.
 */
package com.valdetra.adbcenter

import android.content.Intent
import android.graphics.SurfaceTexture
import android.os.SystemClock
import android.view.MotionEvent
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSurfaceView

/** Job 13: mirroring a phone's screen through MirrorActivity, ScrcpyClient and the stand-in phone. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MirrorTest.ShadowDrawingSurfaceView::class])
class MirrorTest {
    /** Robolectric's SurfaceView hands out no Surface: the host's drawing surface is played by this one. */
    @Implements(SurfaceView::class)
    class ShadowDrawingSurfaceView : ShadowSurfaceView() {
        /**
         * lazy creates the Surface only when the activity first asks for it.
         */
        val holder = object : FakeSurfaceHolder() {
            private val drawing by lazy { Surface(SurfaceTexture(0)) }
            override fun getSurface() = drawing
        }

        @Implementation
        override fun getHolder(): SurfaceHolder = holder
    }

    private val phone = Phone()

    @After
    fun stop() {
        Devices.list.forEach { Devices.disconnect(it) }
        phone.close()
    }

    /** The mirror screen for the connected phone, built but not yet started. */
    private fun mirror(): ActivityController<MirrorActivity> {
        val ctx = RuntimeEnvironment.getApplication()
        val d = Devices.add("127.0.0.1", phone.port)
        // The connection must exist before the activity starts, or the screen would not find the
        // device.
        assertTrue(Devices.connect(ctx, d))
        val intent = Intent(ctx, MirrorActivity::class.java).putExtra(MirrorActivity.EXTRA_ID, d.id)
        return Robolectric.buildActivity(MirrorActivity::class.java, intent)
    }

    @Test
    fun mirrorShowsTheScreenAndForwardsTouchesAndButtons() {
        val controller = mirror().setup()
        val a = controller.get()
        val info = a.findViewById<TextView>(R.id.lblInfo)
        val surface = a.findViewById<SurfaceView>(R.id.surface)
        val holder = Shadow.extract<ShadowDrawingSurfaceView>(surface).holder
        // 1080x2400 scaled to max_size 1280
        waitFor { holder.emitSurfaceChanged(0, surface.width, surface.height); info.text.endsWith("live") }
        assertEquals("Stub Phone  screen  576x1280  live", info.text.toString())

        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            val now = SystemClock.uptimeMillis()
            // A quarter of the view on each axis of the 576x1280 frame is recorded as x=144 y=320.
            surface.dispatchTouchEvent(MotionEvent.obtain(now, now, action, surface.width / 4f, surface.height / 4f, 0))
        }
        // The back button is recorded as key down and key up with keycode 4.
        a.findViewById<TextView>(R.id.mBack).performClick()
        val expected = listOf("touch action=0 x=144 y=320", "touch action=1 x=144 y=320",
            "scrcpy key action=0 keycode=4", "scrcpy key action=1 keycode=4")
        waitFor { phone.record.lines().containsAll(expected) }
        controller.destroy()
    }

    @Test
    fun closingWhileWaitingForTheSurfaceEndsTheWorkerQuietly() {
        val built = mirror()
        val crashes = mutableListOf<Throwable>()
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        // Collects uncaught exceptions from every thread; the old handler is restored in finally.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes += e }
        try {
            // The phone answers only once the screen is up; with the main looper then left alone the
            // sizing block never runs, so the worker waits for the surface.
            phone.freeze(true)
            // setup runs while the phone is stopped, so the screen waits on it.
            val controller = built.setup()
            phone.freeze(false)
            // Gives the worker time to reach its wait for the surface before the screen is
            // destroyed.
            Thread.sleep(1_500)
            controller.destroy()
            Thread.sleep(500)
            // No thread may have died with an exception when the screen closed.
            assertEquals(listOf<Throwable>(), crashes)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
    }
}
