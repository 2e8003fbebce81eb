// Stand-in for the GPUPixel library (a native GPU library that cannot load on the JVM): the frame
// conversions that the app calls, done on the CPU.
package com.pixpark.gpupixel

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.media.Image
import kotlin.math.roundToInt

object GPUPixel {
    /** The native library would load here; the stand-in has nothing to load. */
    fun Init(context: Context) {}

    /** Packed RGBA of a YUV_420_888 image (BT.601, full range), honouring each plane's strides. */
    fun YUV_420_888toRGBA(image: Image): ByteArray? {
        val planes = image.planes
        if (planes.size < 3) return null
        val w = image.width
        val h = image.height
        val buffers = planes.map { it.buffer }
        fun sample(p: Int, x: Int, y: Int): Int =
            buffers[p].get(y * planes[p].rowStride + x * planes[p].pixelStride).toInt() and 0xFF
        val out = ByteArray(w * h * 4)
        var o = 0
        for (j in 0 until h) {
            for (x in 0 until w) {
                val y = sample(0, x, j).toFloat()
                val u = sample(1, x / 2, j / 2) - 128f
                val v = sample(2, x / 2, j / 2) - 128f
                out[o++] = channel(y + 1.402f * v)
                out[o++] = channel(y - 0.344f * u - 0.714f * v)
                out[o++] = channel(y + 1.772f * u)
                out[o++] = -1
            }
        }
        return out
    }

    internal fun channel(v: Float): Byte = v.roundToInt().coerceIn(0, 255).toByte()

    /** Turns a packed RGBA image clockwise by 0, 90, 180 or 270 degrees; null for other angles. */
    fun rotateRgbaImage(rgba: ByteArray, width: Int, height: Int, degrees: Int): ByteArray? {
        val d = (degrees % 360 + 360) % 360
        if (d == 0) return rgba
        if (d % 90 != 0) return null
        val out = ByteArray(rgba.size)
        for (y in 0 until height) {
            for (x in 0 until width) {
                val target = when (d) {
                    90 -> x * height + (height - 1 - y)
                    180 -> (height - 1 - y) * width + (width - 1 - x)
                    else -> (width - 1 - x) * height + y
                }
                System.arraycopy(rgba, (y * width + x) * 4, out, target * 4, 4)
            }
        }
        return out
    }

    fun isFrontCamera(facing: Int): Boolean = facing == CameraCharacteristics.LENS_FACING_FRONT
}
