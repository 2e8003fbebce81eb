// Plain stand-in for the Flutter engine's MethodCall (not served): a method name and its arguments.
package io.flutter.plugin.common

/**
 * Non-map arguments give null here; Flutter's argument() throws ClassCastException.
 */
class MethodCall(val method: String, val arguments: Any?) {
    /** The value under [key] when the arguments are a map, else null. */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}
