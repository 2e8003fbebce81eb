// Plain stand-in for the Flutter engine's DartExecutor (not served): it runs no Dart, and only
// holds the messenger that the channels use.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger

/**
 * Unlike Flutter's, needs no JNI bridge.
 */
class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}
