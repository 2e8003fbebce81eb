// Stand-in for GPUPixel's raw-data sink (the native library cannot load on the JVM): keeps the last
// frame that the chain handed it.
package com.pixpark.gpupixel

class GPUPixelSinkRawData private constructor() : GPUPixelSink {
    private var rgba: ByteArray? = null
    private var width = 0
    private var height = 0

    override fun receive(rgba: ByteArray, width: Int, height: Int) {
        this.rgba = rgba
        this.width = width
        this.height = height
    }

    fun GetRgbaBuffer(): ByteArray? = rgba
    fun GetWidth(): Int = width
    fun GetHeight(): Int = height

    fun Destroy() {
        rgba = null
    }

    companion object {
        fun Create() = GPUPixelSinkRawData()
    }
}
