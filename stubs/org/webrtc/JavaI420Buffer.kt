// Stand-in for org.webrtc.JavaI420Buffer: the served AAR allocates it in native code that does not
// load on the JVM. A Y plane of width x height, U and V planes of half the size rounded up.
package org.webrtc

import java.nio.ByteBuffer

class JavaI420Buffer private constructor(
    override val width: Int,
    override val height: Int,
    override val strideY: Int,
    override val strideU: Int,
    override val strideV: Int,
) : VideoFrame.I420Buffer {
    private val chromaHeight = (height + 1) / 2
    /**
     * Heap, not direct, buffers, unlike WebRTC's, which slices one native direct buffer into the
     * three planes.
     */
    override val dataY: ByteBuffer = ByteBuffer.allocate(strideY * height)
    override val dataU: ByteBuffer = ByteBuffer.allocate(strideU * chromaHeight)
    override val dataV: ByteBuffer = ByteBuffer.allocate(strideV * chromaHeight)

    override fun toI420(): VideoFrame.I420Buffer {
        retain()
        return this
    }

    // Heap planes: the garbage collector frees them, so counting references has nothing to do.
    override fun retain() {}

    override fun release() {}

    companion object {
        fun allocate(width: Int, height: Int): JavaI420Buffer =
            JavaI420Buffer(width, height, width, (width + 1) / 2, (width + 1) / 2)
    }
}
