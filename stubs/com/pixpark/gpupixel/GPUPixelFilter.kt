// Stand-in for GPUPixel's filters (the native library cannot load on the JVM), in their plainest
// form: "BeautyFaceFilter" whitens and smooths on the CPU; "FaceReshapeFilter" passes frames on
// unchanged, since warping a face is the GPU renderer's work and is not rebuilt.
package com.pixpark.gpupixel

class GPUPixelFilter private constructor(private val name: String) : GPUPixelSource(), GPUPixelSink {
    private val values = HashMap<String, Float>()

    fun SetProperty(key: String, value: Float) {
        values[key] = value
    }

    /** Face landmarks for the reshape, which the stand-in does not warp. */
    fun SetProperty(key: String, value: FloatArray) {}

    override fun receive(rgba: ByteArray, width: Int, height: Int) {
        handOn(if (name == "BeautyFaceFilter") beautify(rgba, width, height) else rgba, width, height)
    }

    /** Blends each colour with its 3x3 mean by skin_smoothing, then lifts it toward white by whiteness. */
    private fun beautify(rgba: ByteArray, width: Int, height: Int): ByteArray {
        val smooth = values["skin_smoothing"] ?: 0f
        val white = values["whiteness"] ?: 0f
        val out = rgba.copyOf()
        for (y in 0 until height) {
            for (x in 0 until width) {
                for (c in 0 until 3) {
                    var sum = 0
                    var n = 0
                    for (ny in maxOf(y - 1, 0)..minOf(y + 1, height - 1)) {
                        for (nx in maxOf(x - 1, 0)..minOf(x + 1, width - 1)) {
                            sum += rgba[(ny * width + nx) * 4 + c].toInt() and 0xFF
                            n++
                        }
                    }
                    val i = (y * width + x) * 4 + c
                    val v = rgba[i].toInt() and 0xFF
                    val smoothed = v + (sum.toFloat() / n - v) * smooth
                    out[i] = GPUPixel.channel(smoothed + (255 - smoothed) * white)
                }
            }
        }
        return out
    }

    companion object {
        fun Create(name: String) = GPUPixelFilter(name)
    }
}
