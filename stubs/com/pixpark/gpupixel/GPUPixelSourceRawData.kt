// Stand-in for GPUPixel's raw-data source (the native library cannot load on the JVM): the head of
// a filter chain, fed with packed RGBA frames.
package com.pixpark.gpupixel

class GPUPixelSourceRawData private constructor() : GPUPixelSource() {
    /** Hands a frame of [stride] bytes a row on to the sinks, packed without row padding. */
    fun ProcessData(data: ByteArray, width: Int, height: Int, stride: Int, type: Int) {
        val row = width * 4
        if (stride == row) return handOn(data, width, height)
        val packed = ByteArray(row * height)
        for (y in 0 until height) System.arraycopy(data, y * stride, packed, y * row, row)
        handOn(packed, width, height)
    }

    companion object {
        fun Create() = GPUPixelSourceRawData()
    }
}
