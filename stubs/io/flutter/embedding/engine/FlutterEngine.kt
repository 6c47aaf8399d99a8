/*
 * Stand-in for the Flutter engine (not served): it holds only the messenger on which the app's
 * channels register, where the Dart side finds them by name.
 */
package io.flutter.embedding.engine

import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine {
    val dartExecutor = DartExecutor()

    class DartExecutor {
        val binaryMessenger = BinaryMessenger()
    }
}
