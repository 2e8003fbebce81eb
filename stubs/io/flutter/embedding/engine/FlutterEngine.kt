// Plain stand-in for the Flutter engine (not served): only the Dart executor's messenger.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.dart.DartExecutor

/**
 * Unlike Flutter's, loads no native library.
 */
class FlutterEngine(context: Context) {
    val dartExecutor = DartExecutor()
}
