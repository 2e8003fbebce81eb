// Stand-in for GPUPixel's source type (the native library cannot load on the JVM): hands each frame
// on to the sinks added to it.
package com.pixpark.gpupixel

abstract class GPUPixelSource {
    private val sinks = ArrayList<GPUPixelSink>()

    fun AddSink(sink: GPUPixelSink?) {
        if (sink != null) sinks.add(sink)
    }

    protected fun handOn(rgba: ByteArray, width: Int, height: Int) {
        for (s in sinks) s.receive(rgba, width, height)
    }

    open fun Destroy() {
        sinks.clear()
    }
}
