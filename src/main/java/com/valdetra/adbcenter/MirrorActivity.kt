package com.valdetra.adbcenter

import android.media.MediaCodec
import android.media.MediaFormat
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.valdetra.adbcenter.adb.ScrcpyClient
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Live screen mirror for one device, driven by a scrcpy server.
 *
 *   1) it reads scrcpy-server.jar from the app's assets and hands it to [ScrcpyClient],
 *   2) [ScrcpyClient] starts the server on the device and delivers the H.264 frames,
 *   3) the frames are played back with a [MediaCodec] H.264 decoder onto a [SurfaceView],
 *   4) touches and the navigation buttons are sent back through [ScrcpyClient].
 *
 * Extras read from the intent: see the companion constants. A null
 * [EXTRA_NEW_DISPLAY] means "mirror the real screen"; otherwise a virtual
 * display is opened, optionally with [EXTRA_START_APP].
 */
class MirrorActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_ID = "device_id"
        const val EXTRA_TITLE = "title"
        const val EXTRA_NEW_DISPLAY = "new_display" // null = mirror the real screen
        const val EXTRA_START_APP = "start_app"
        const val EXTRA_MAXSIZE = "max_size"
        const val EXTRA_BITRATE = "bit_rate"
        const val EXTRA_FPS = "max_fps"
    }

    private lateinit var surfaceView: SurfaceView
    private lateinit var lblInfo: TextView
    private lateinit var spinner: ProgressBar

    @Volatile private var client: ScrcpyClient? = null
    @Volatile private var codec: MediaCodec? = null
    @Volatile private var running = false
    @Volatile private var surfaceReady = CountDownLatch(1)
    @Volatile private var haveSurface = false
    private var worker: Thread? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_mirror)

        surfaceView = findViewById(R.id.surface)
        lblInfo = findViewById(R.id.lblInfo)
        spinner = findViewById(R.id.spinner)

        findViewById<Button>(R.id.mClose).setOnClickListener { finish() }
        findViewById<Button>(R.id.mBack).setOnClickListener { client?.key(KeyEvent.KEYCODE_BACK) }
        findViewById<Button>(R.id.mHome).setOnClickListener { client?.key(KeyEvent.KEYCODE_HOME) }
        findViewById<Button>(R.id.mRecent).setOnClickListener { client?.key(KeyEvent.KEYCODE_APP_SWITCH) }

        surfaceView.holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) { haveSurface = true; surfaceReady.countDown() }
            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
                haveSurface = true; surfaceReady.countDown()
            }
            override fun surfaceDestroyed(holder: SurfaceHolder) { haveSurface = false }
        })

        // touch → scrcpy input events (scaled to the decoded video size)
        surfaceView.setOnTouchListener { v, ev -> forwardTouch(v, ev) }

        val devId = intent.getStringExtra(EXTRA_ID)
        val dev = Devices.list.firstOrNull { it.id == devId }
        // In this case no worker is started, and onDestroy handles the null client and codec.
        if (dev == null) { info("device not found", true); return }
        startMirror(dev)
    }

    private fun info(text: String, hideSpinner: Boolean = false) =
        runOnUiThread { lblInfo.text = text; if (hideSpinner) spinner.visibility = View.GONE }

    private fun startMirror(dev: Device) {
        running = true
        worker = Thread {
            // ---- resolve the ADB connection ----
            val conn = Devices.connection(dev)
            if (conn == null) { info("not connected to ${dev.id}", true); return@Thread }

            // ---- read the embedded server jar ----
            val jar = try {
                assets.open("scrcpy-server.jar").use { it.readBytes() }
            } catch (e: Exception) {
                info("scrcpy-server.jar missing from the app: ${e.message}", true); return@Thread
            }

            val newDisplay = intent.getStringExtra(EXTRA_NEW_DISPLAY)
            val startApp = intent.getStringExtra(EXTRA_START_APP)
            val title = intent.getStringExtra(EXTRA_TITLE)
            info(if (newDisplay != null) "opening a virtual display on ${dev.id} ..."
                 else "pushing the scrcpy server to ${dev.id} ...")

            // ---- start the scrcpy server + our socket reader ----
            val c = ScrcpyClient(conn)
            val ok = try { c.start(
                jar,
                maxSize = intent.getIntExtra(EXTRA_MAXSIZE, 1280),
                bitRate = intent.getIntExtra(EXTRA_BITRATE, 8_000_000),
                maxFps = intent.getIntExtra(EXTRA_FPS, 60),
                newDisplay = newDisplay,
                startApp = startApp
            ) } catch (_: InterruptedException) { false }   // closed while starting
            client = c
            // onDestroy may have run while the client was starting and found no client to stop.
            if (!running) { c.stop(); return@Thread }
            if (!ok) { info(c.lastError ?: "could not start mirroring", true); return@Thread }
            val what = if (newDisplay != null) "virtual display" else c.deviceName
            info((if (title.isNullOrEmpty()) what else "$title  -  $what") +
                 "  ${c.videoWidth}x${c.videoHeight}")

            // ---- size the SurfaceView box to the exact stream aspect ratio ----
            // (our touch mapping assumes the video fills the view; a 16:9 view
            //  over a letterboxed screen stream would shift every tap)
            surfaceReady = CountDownLatch(1)
            // The latch is replaced just before this post, so a countDown left over from the first
            // surfaceCreated cannot release the await below before the view is resized.
            runOnUiThread {
                val parent = surfaceView.parent as View
                val pw = parent.width; val ph = parent.height
                var laidOut = false
                if (pw > 0 && ph > 0 && c.videoWidth > 0 && c.videoHeight > 0) {
                    // Fit inside the parent while keeping the aspect ratio. For example, a
                    // 1080x1800 parent and a 1280x720 stream give s = min(0.84375, 2.5) = 0.84375,
                    // so the box is 1080x607.
                    val s = minOf(pw.toFloat() / c.videoWidth, ph.toFloat() / c.videoHeight)
                    val vw = (c.videoWidth * s).toInt(); val vh = (c.videoHeight * s).toInt()
                    if (vw != surfaceView.width || vh != surfaceView.height) {
                        surfaceView.layoutParams = FrameLayout.LayoutParams(vw, vh, Gravity.CENTER)
                        laidOut = true   // surfaceChanged will come with the new size
                    }
                }
                // Without this countDown, the await below would sit out its full 5 seconds
                // whenever the size is already right or the parent has not been measured yet.
                if (!laidOut) surfaceReady.countDown()   // layout already final (or no parent yet)
                spinner.visibility = View.GONE
            }
            // This returns after 5 seconds even if surfaceChanged never came; the validity check
            // below catches a surface that is still unusable.
            // onDestroy interrupts these waits: the worker then ends instead of dying on the exception.
            try {
                surfaceReady.await(5, TimeUnit.SECONDS)
                Thread.sleep(120)   // let the SurfaceView settle at its new size
            } catch (_: InterruptedException) { return@Thread }
            val surface = surfaceView.holder.surface
            if (surface == null || !surface.isValid) {
                info("no drawing surface", true); return@Thread
            }

            // ---- MediaCodec H.264 decoder rendering onto the surface ----
            val mime = "video/avc"
            val mc = try {
                val format = MediaFormat.createVideoFormat(mime, c.videoWidth, c.videoHeight)
                // This allows frames of up to 2,097,152 bytes; larger ones take the empty-buffer
                // path below.
                format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 2 * 1024 * 1024)
                MediaCodec.createDecoderByType(mime).apply {
                    configure(format, surface, null, 0)
                    start()
                }
            } catch (e: Exception) { info("h264 decoder failed: ${e.message}", true); return@Thread }
            codec = mc
            // Likewise for a decoder made after onDestroy looked for one.
            if (!running) { mc.release(); return@Thread }

            // ---- feed it: socket → input buffers → surface ----
            val bufferInfo = MediaCodec.BufferInfo()
            var frames = 0
            try {
                while (running) {
                    // A null frame means the stream has ended, so the loop exits normally.
                    val frame = c.nextFrame() ?: break
                    // This waits 20 ms at a time for an input slot. A dropped frame would spoil the
                    // picture until the next key frame, so while none is free, decoded output is
                    // handed on (which frees slots) and the wait repeats.
                    var idx = mc.dequeueInputBuffer(20_000)
                    while (idx < 0 && running) {
                        mc.dequeueOutputBuffer(bufferInfo, 0).let { if (it >= 0) mc.releaseOutputBuffer(it, true) }
                        idx = mc.dequeueInputBuffer(20_000)
                    }
                    if (idx >= 0) {
                        val buf = mc.getInputBuffer(idx)
                        // A frame larger than the buffer is dropped. The empty queue below still
                        // hands the slot back to the codec, so input buffers are not used up.
                        if (buf != null && buf.capacity() >= frame.data.size) {
                            buf.clear(); buf.put(frame.data)
                            // Config frames carry the parameter sets the decoder needs before any
                            // picture data.
                            val flags = if (frame.isConfig) MediaCodec.BUFFER_FLAG_CODEC_CONFIG else 0
                            mc.queueInputBuffer(idx, 0, frame.data.size, frame.ptsUs, flags)
                        } else {
                            mc.queueInputBuffer(idx, 0, 0, frame.ptsUs, 0)
                        }
                    }
                    // drain decoded frames → the surface
                    var out = mc.dequeueOutputBuffer(bufferInfo, 0)
                    while (out >= 0) {
                        mc.releaseOutputBuffer(out, true)   // true = render to surface
                        out = mc.dequeueOutputBuffer(bufferInfo, 0)
                    }
                    // Only the first decoded round changes the label to "live".
                    frames++
                    if (frames == 1) info((if (title.isNullOrEmpty()) c.deviceName else title) +
                        "  " + (if (newDisplay != null) "virtual display" else "screen") +
                        "  ${c.videoWidth}x${c.videoHeight}  live")
                }
            } catch (e: Exception) {
                info("stream stopped: ${e.message}", true)
            }
            info("mirroring ended", true)
        }
        worker?.start()
    }

    // Map the view coordinates to the decoded video size, then to scrcpy input.
    private fun forwardTouch(v: View, ev: MotionEvent): Boolean {
        // Touches arriving before the client is set are not handled.
        val c = client ?: return false
        val vw = v.width; val vh = v.height
        if (vw == 0 || vh == 0) return false
        // For example, a 1080 px wide view showing a 720 px wide stream maps ev.x = 540 to x =
        // 360. The maxOf keeps the range valid when the width is 0.
        val x = (ev.x / vw * c.videoWidth).toInt().coerceIn(0, maxOf(0, c.videoWidth - 1))
        val y = (ev.y / vh * c.videoHeight).toInt().coerceIn(0, maxOf(0, c.videoHeight - 1))
        val action = when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> MotionEvent.ACTION_DOWN
            MotionEvent.ACTION_MOVE -> MotionEvent.ACTION_MOVE
            // CANCEL is sent as UP so the device is never left holding a pressed pointer.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> MotionEvent.ACTION_UP
            else -> return true
        }
        c.touch(action, x, y)
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clearing the flag first lets the loop stop. If the codec is stopped while the worker is
        // using it, the exception is caught there and reported as "stream stopped".
        running = false
        try { codec?.stop() } catch (_: Exception) {}
        try { codec?.release() } catch (_: Exception) {}
        client?.stop()
        // The interrupt wakes the worker if it is blocked in the await or the sleep.
        worker?.interrupt()
    }
}
