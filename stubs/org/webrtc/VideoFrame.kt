// Stand-in for org.webrtc.VideoFrame: the served AAR allocates its buffers in native code that does
// not load on the JVM. Plain heap buffers here.
package org.webrtc

import java.nio.ByteBuffer

/**
 * Accepts any rotation; WebRTC's constructor throws unless it is a multiple of 90.
 */
class VideoFrame(val buffer: Buffer, val rotation: Int, val timestampNs: Long) {
    interface Buffer {
        val width: Int
        val height: Int
        fun toI420(): I420Buffer?
        fun retain()
        fun release()
    }

    interface I420Buffer : Buffer {
        val dataY: ByteBuffer
        val dataU: ByteBuffer
        val dataV: ByteBuffer
        val strideY: Int
        val strideU: Int
        val strideV: Int
    }
}
