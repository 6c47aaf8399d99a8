/*
 * Stand-in for the sing-box core, a native library that is not served here. It refuses at once
 * what the real core refuses at once, a config that is not a JSON object, and otherwise keeps the
 * VPN interface's descriptor that it was given; no packets move through it.
 */
package singbox

import org.json.JSONException
import org.json.JSONObject

class SingBoxCore {
    private var tunFd = -1

    fun start(config: String, tunFd: Int) {
        try {
            JSONObject(config)
        } catch (e: JSONException) {
            throw IllegalArgumentException("config is not a JSON object", e)
        }
        this.tunFd = tunFd
    }

    fun stop() {
        tunFd = -1
    }
}
