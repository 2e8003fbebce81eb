// Stand-in for GPUPixel's sink type (the native library cannot load on the JVM): whatever a source
// or filter hands its frames to.
package com.pixpark.gpupixel

interface GPUPixelSink {
    fun receive(rgba: ByteArray, width: Int, height: Int)
}
