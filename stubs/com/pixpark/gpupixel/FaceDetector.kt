// Plain stand-in for GPUPixel's face detector (a native landmark model that cannot load on the JVM):
// it finds no face, so every detection is an empty array.
package com.pixpark.gpupixel

class FaceDetector private constructor() {
    fun detect(data: ByteArray, width: Int, height: Int, stride: Int, format: Int, rotation: Int): FloatArray =
        FloatArray(0)

    fun destroy() {}

    companion object {
        fun Create() = FaceDetector()
    }
}
