// Stand-in for RootEncoder's VideoSource (RootEncoder is not served): only the base class that a
// stream drives. The stream itself, its encoders and RTMP/SRT are not rebuilt.
package com.pedro.encoder.input.sources.video

import android.graphics.SurfaceTexture

abstract class VideoSource {
    var width = 0
        private set
    var height = 0
        private set
    var fps = 0
        private set
    var rotation = 0
        private set

    /** Keeps the stream's settings, then lets the source prepare itself for them. */
    fun init(width: Int, height: Int, fps: Int, rotation: Int): Boolean {
        this.width = width
        this.height = height
        this.fps = fps
        this.rotation = rotation
        return create(width, height, fps, rotation)
    }

    protected abstract fun create(width: Int, height: Int, fps: Int, rotation: Int): Boolean
    abstract fun start(surfaceTexture: SurfaceTexture)
    abstract fun stop()
    abstract fun release()
    abstract fun isRunning(): Boolean
}
