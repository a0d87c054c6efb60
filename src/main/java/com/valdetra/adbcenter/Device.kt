package com.valdetra.adbcenter

// One remote Android device reachable over Wireless Debugging.
// host/port = what you type to connect
class Device(
    val host: String,
    val port: Int
) {
    /**
     * Also the key into the live-connection map, so it must stay stable.
     */
    val id: String get() = "$host:$port"
    var model: String = ""
    var state: String = "not connected"
    var selected: Boolean = false
}
