package com.valdetra.adbcenter

import com.valdetra.adbcenter.adb.AdbConnection

/** One-shot device operations built on [AdbConnection]. */
object Ops {

    /** Quick-launch buttons. [packages] are tried in order; first installed one launches. */
    val QUICK_APPS = listOf(
        QuickApp("TikTok", listOf(
            "com.zhiliaoapp.musically", "com.ss.android.ugc.trill",
            "com.ss.android.ugc.aweme", "com.zhiliaoapp.musically.go")),
        QuickApp("WhatsApp", listOf("com.whatsapp", "com.whatsapp.w4b")),
        QuickApp("Chrome", listOf("com.android.chrome", "com.chrome.beta")),
        QuickApp("Facebook", listOf("com.facebook.katana", "com.facebook.lite")),
        QuickApp("YouTube", listOf("com.google.android.youtube")),
        QuickApp("Instagram", listOf("com.instagram.android", "com.instagram.lite")),
        QuickApp("Messenger", listOf("com.facebook.orca", "com.facebook.mlite")),
        QuickApp("Telegram", listOf("org.telegram.messenger", "org.telegram.messenger.web")),
        QuickApp("Gmail", listOf("com.google.android.gm")),
        QuickApp("Play Store", listOf("com.android.vending")),
        QuickApp("Camera", listOf(
            "com.transsion.camera",
            "com.android.camera", "com.android.camera2",
            "com.google.android.GoogleCamera",
            "com.sec.android.app.camera",    // Samsung
            "com.oplus.camera")),            // OPPO
        QuickApp("Settings", listOf("com.android.settings")))

    /** Special keys (label, code, symbolic name for the copyable `adb shell input keyevent` command). */
    val KEYS = listOf(
        KeyDef("VOL +", 24, "VOLUME_UP"), KeyDef("VOL -", 25, "VOLUME_DOWN"),
        KeyDef("MUTE", 164, "VOLUME_MUTE"), KeyDef("POWER", 26, "POWER"),
        KeyDef("HOME", 3, "HOME"), KeyDef("BACK", 4, "BACK"),
        KeyDef("RECENT", 187, "APP_SWITCH"), KeyDef("MENU", 82, "MENU"),
        KeyDef("PLAY", 85, "MEDIA_PLAY_PAUSE"), KeyDef("NEXT", 87, "MEDIA_NEXT"),
        KeyDef("PREV", 88, "MEDIA_PREVIOUS"), KeyDef("WAKE", 224, "WAKEUP"),
        KeyDef("SLEEP", 223, "SLEEP"), KeyDef("ENTER", 66, "ENTER"),
        KeyDef("DELETE", 67, "DEL"), KeyDef("SCRSHOT", 120, "SYSRQ"))

    /**
     * Shell output is ignored. The returned string is the equivalent command for display.
     */
    fun sendKey(c: AdbConnection, code: Int): String {
        c.shell("input keyevent $code")
        return "adb shell input keyevent $code"
    }

    fun sendText(c: AdbConnection, text: String): String {
        // For example, "it's me" becomes 'it'\''s%sme'.
        val arg = shellQuote(text.replace(" ", "%s"))  // `input text` takes %s for a space
        c.shell("input text $arg")
        return "adb shell input text $arg"
    }

    /** Wraps [s] in single quotes so the device shell passes it through as one literal word. */
    private fun shellQuote(s: String): String = "'" + s.replace("'", "'\\''") + "'"

    /** Installed packages, cached per device. */
    private val packageCache = HashMap<String, Set<String>>()

    fun packages(c: AdbConnection, deviceId: String, refresh: Boolean = false): Set<String> {
        // A cached set is returned unless refresh is requested. Only non-empty results are ever
        // cached, so a device whose listing came back empty is queried again on the next call.
        if (!refresh) packageCache[deviceId]?.let { return it }
        // Strips the 8-character "package:" prefix, e.g. "package:com.whatsapp" becomes
        // "com.whatsapp". Lines without that prefix are dropped.
        val s = c.shell("pm list packages", 20000).lines()
            .mapNotNull { it.trim().takeIf { l -> l.startsWith("package:") }?.substring(8)?.trim() }
            .toHashSet()
        // An empty listing, such as from a failed or timed-out call, is not cached, so it cannot
        // hide a good listing later.
        if (s.isNotEmpty()) packageCache[deviceId] = s
        return s
    }

    /** Resolve a QuickApp to an installed package (or null). Empty package list → assume first candidate. */
    fun resolvePackage(c: AdbConnection, deviceId: String, candidates: List<String>): String? {
        val installed = packages(c, deviceId)
        // With no package list, the first candidate is returned untried. An empty candidate list
        // still yields null.
        if (installed.isEmpty()) return candidates.firstOrNull()   // install state unknown — try first
        return candidates.firstOrNull { it in installed }
    }

    /** Launch an installed package. Returns the adb command to display, or null if none worked.
     *  Tries `cmd package resolve-activity` then `am start`, then falls back to `monkey`. */
    fun launch(c: AdbConnection, pkg: String): String? {
        val out = c.shell("cmd package resolve-activity --brief $pkg", 10000)
        // Keeps only the last line shaped like a bare "package/activity" component, with no spaces
        // or '='. If none is found, the monkey fallback runs.
        val activity = out.lines().map { it.trim() }
            .lastOrNull { it.contains('/') && ' ' !in it && '=' !in it }
        if (!activity.isNullOrEmpty()) {
            val r = c.shell(
                "am start -a android.intent.action.MAIN -c android.intent.category.LAUNCHER -n $activity",
                12000)
            // Success is judged only by the absence of "Error" or "Exception" in the output.
            if (!r.contains("Error") && !r.contains("Exception"))
                return "adb shell am start -n $activity"
        }
        // Injects a single launcher event. It counts as launched only when the output reports
        // "Events injected".
        val m = c.shell("monkey -p $pkg -c android.intent.category.LAUNCHER 1", 25000)
        return if (m.contains("Events injected")) "adb shell monkey -p $pkg" else null
    }

    /** Raw PNG bytes of the current screen (may be large). */
    fun screenshot(c: AdbConnection): ByteArray =
        c.exec("screencap -p", 25000)

    /** Human-readable device info lines. */
    fun info(c: AdbConnection): String {
        val sb = StringBuilder()
        sb.append("model    : ").append(c.shell("getprop ro.product.model").trim()).append('\n')
        sb.append("brand    : ").append(c.shell("getprop ro.product.manufacturer").trim()).append('\n')
        sb.append("android  : ").append(c.shell("getprop ro.build.version.release").trim())
            .append("  (sdk ").append(c.shell("getprop ro.build.version.sdk").trim()).append(")\n")
        sb.append(c.shell("wm size").trim()).append('\n')
        sb.append(c.shell("wm density").trim()).append('\n')
        val bat = c.shell("dumpsys battery")
        // Shows "?" when dumpsys has no "level:" line.
        sb.append("battery  : ").append(
            bat.lines().firstOrNull { it.contains("level:") }?.substringAfter("level:")?.trim() ?: "?")
            .append(" %")
        return sb.toString()
    }

    /** Installed package list (package name only). */
    fun listApps(c: AdbConnection): List<Pair<String, String>> =
        c.shell("pm list packages", 20000).lines()
            .mapNotNull { it.trim().takeIf { s -> s.startsWith("package:") }?.substring(8)?.trim() }
            .filter { it.isNotEmpty() }
            .sorted()
            .map { it to it }
}
