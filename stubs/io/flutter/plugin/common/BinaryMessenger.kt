// Plain stand-in for the Flutter engine's BinaryMessenger (not served): it keeps each channel's
// handler, and [invoke] is the Dart side's part, delivering a call to the handler of its channel.
package io.flutter.plugin.common

class BinaryMessenger {
    private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    internal fun setHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    fun invoke(channel: String, call: MethodCall, result: MethodChannel.Result) {
        // Calls the handler directly, with no message encoding, unlike Flutter.
        handlers[channel]?.onMethodCall(call, result) ?: result.notImplemented()
    }
}
