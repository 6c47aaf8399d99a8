/*
 * Stand-in for the Flutter embedding's FlutterActivity (the Flutter engine is not served): an
 * Activity that makes a FlutterEngine in onCreate and hands it to configureFlutterEngine, where the
 * app registers its channels. No Dart code runs; the start's runner plays the Dart side.
 */
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    var flutterEngine: FlutterEngine? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val engine = FlutterEngine()
        flutterEngine = engine
        configureFlutterEngine(engine)
    }

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}
}
