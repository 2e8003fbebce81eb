// Plain stand-in for the Flutter engine's MethodChannel (not served): registers a handler for
// calls from the Dart side on the messenger.
package io.flutter.plugin.common

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        // Handler exceptions reach the caller; Flutter's channel turns them into error replies.
        messenger.setHandler(name, handler)
    }
}
