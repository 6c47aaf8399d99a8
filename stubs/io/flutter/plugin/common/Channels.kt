/*
 * Stand-in for Flutter's platform channels (not served). A channel registers its handler on its
 * messenger under its name, so the Dart side (the start's runner) reaches it by that name; calls
 * and events pass as plain objects, with no message codec.
 */
package io.flutter.plugin.common

class BinaryMessenger {
    /** Channel name to its MethodCallHandler or StreamHandler. */
    val handlers = HashMap<String, Any>()
}

class MethodCall(val method: String, val arguments: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    fun setMethodCallHandler(handler: MethodCallHandler) {
        messenger.handlers[name] = handler
    }
}

class EventChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface StreamHandler {
        fun onListen(arguments: Any?, eventSink: EventSink?)
        fun onCancel(arguments: Any?)
    }

    fun interface EventSink {
        fun success(event: Any?)
    }

    fun setStreamHandler(handler: StreamHandler) {
        messenger.handlers[name] = handler
    }
}
