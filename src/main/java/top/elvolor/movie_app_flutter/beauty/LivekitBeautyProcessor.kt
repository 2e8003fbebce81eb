/*
 * Runs each local camera frame from the LiveKit track through GPUPixel beauty and face-reshape
 * filters, but only when enabled and initialised; otherwise the frame passes through untouched.
 * onFrame converts the I420 frame to RGBA and turns it upright. It then refreshes face landmarks
 * every third frame, pushes the current BeautyConfig values into the filters and feeds the source.
 * The sink's RGBA result is converted back into a new upright I420 frame. ensureInit must run
 * before onFrame does any work, the filter chain is built lazily on the first processed frame, and
 * release tears the chain down so the next enabled frame rebuilds it.
 */
package top.elvolor.movie_app_flutter.beauty

import android.content.Context
import android.util.Log
import com.cloudwebrtc.webrtc.video.LocalVideoTrack
import com.pixpark.gpupixel.FaceDetector
import com.pixpark.gpupixel.GPUPixel
import com.pixpark.gpupixel.GPUPixelFilter
import com.pixpark.gpupixel.GPUPixelSinkRawData
import com.pixpark.gpupixel.GPUPixelSourceRawData
import org.webrtc.JavaI420Buffer
import org.webrtc.VideoFrame
import top.elvolor.movie_app_flutter.broadcast.BeautyConfig

/**
 * LiveKit 路径的本地摄像头美颜：
 * 接到 LiveKit 本地视频轨的 [LocalVideoTrack.ExternalVideoFrameProcessing] 上，
 * GPUPixelSourceRawData -> BeautyFaceFilter -> FaceReshapeFilter -> GPUPixelSinkRawData，
 * 参数取自 BeautyConfig：磨皮/美白/瘦脸/大眼/鼻型/下巴/鼻梁/唇形。
 */
object LivekitBeautyProcessor : LocalVideoTrack.ExternalVideoFrameProcessing {

    private const val TAG = "LivekitBeauty"

    /**
     * Read on every frame; while false, onFrame returns the input frame untouched, and release
     * also clears it.
     */
    @Volatile
    var enabled = false

    /**
     * Set even when GPUPixel.Init throws, so the gate in onFrame only means an attempt was made;
     * release does not reset it.
     */
    private var gpInited = false
    private var gpSource: GPUPixelSourceRawData? = null
    private var beauty: GPUPixelFilter? = null
    private var reshape: GPUPixelFilter? = null
    private var sink: GPUPixelSinkRawData? = null
    private var faceDetector: FaceDetector? = null
    /**
     * True only once all five objects exist and are linked source -> beauty -> reshape -> sink.
     */
    private var chainReady = false
    private var detectTick = 0
    /**
     * Landmarks from the latest detection, or null before the first detection and after one finds
     * no face.
     */
    private var lastLandmarks: FloatArray? = null
    private var frameLogTick = 0

    /**
     * Scratch arrays kept across frames; each is reallocated only when the size it must hold
     * changes.
     */
    private var rgbaBuf: ByteArray? = null
    private var yBuf: ByteArray? = null
    private var uBuf: ByteArray? = null
    private var vBuf: ByteArray? = null

    /** 只初始化一次；初始化失败也标记为已初始化，不再重试。 */
    fun ensureInit(appContext: Context) {
        if (gpInited) return
        try {
            GPUPixel.Init(appContext)
        } catch (t: Throwable) {
        }
        gpInited = true
    }

    private fun ensureChain() {
        // If any Create throws, chainReady stays false and the next frame creates only the objects
        // still missing, keeping those already made.
        if (chainReady) return
        try {
            gpSource = gpSource ?: GPUPixelSourceRawData.Create()
            beauty = beauty ?: GPUPixelFilter.Create("BeautyFaceFilter")
            reshape = reshape ?: GPUPixelFilter.Create("FaceReshapeFilter")
            sink = sink ?: GPUPixelSinkRawData.Create()
            faceDetector = faceDetector ?: FaceDetector.Create()
            gpSource!!.AddSink(beauty)
            beauty!!.AddSink(reshape)
            reshape!!.AddSink(sink)
            chainReady = true
            Log.i(TAG, "chain ready")
        } catch (t: Throwable) {
            Log.e(TAG, "ensureChain failed", t)
        }
    }

    /**
     * Does nothing until ensureChain has created both filters; onFrame calls it on every frame, so
     * a slider change takes effect on the next frame.
     */
    fun applyParams() {
        val b = beauty
        val r = reshape ?: return
        if (b == null) return
        try {
            // Each value maps linearly to a filter strength; a value of 100 gives skin_smoothing
            // 1.0, whiteness 0.5, thin_face about 0.15, big_eye 0.5 and 0.3 for each of the four
            // shape properties.
            b.SetProperty("skin_smoothing", BeautyConfig.smooth / 100f)
            b.SetProperty("whiteness", BeautyConfig.whiten / 100f * 0.5f)
            r.SetProperty("thin_face", BeautyConfig.thin / 667f)
            r.SetProperty("big_eye", BeautyConfig.eye / 200f)
            r.SetProperty("nose_slim", BeautyConfig.nose / 100f * 0.3f)
            r.SetProperty("chin_slim", BeautyConfig.chin / 100f * 0.3f)
            r.SetProperty("nose_bridge", BeautyConfig.bridge / 100f * 0.3f)
            r.SetProperty("lip_plump", BeautyConfig.lip / 100f * 0.3f)
        } catch (t: Throwable) {
        }
    }

    override fun onFrame(frame: VideoFrame): VideoFrame {
        if (!enabled || !gpInited) return frame
        // toI420 yields a buffer that this method releases on every path, while the incoming frame
        // is never released here and is returned as-is on any fallback.
        val orig = frame.buffer.toI420() ?: return frame
        try {
            ensureChain()
            if (!chainReady) {
                orig.release()
                return frame
            }
            val w = orig.width
            val h = orig.height
            // Four bytes per pixel, e.g. 640x480 needs 1,228,800 bytes; the cached array is reused
            // while that size holds.
            val rgba = rgbaOf(w * h * 4)
            i420ToRgba(orig, w, h, rgba)

            // 先把 RGBA 按 rotation 转正再处理和检测，输出即为正向；旋转失败时沿用原图。
            val rot = frame.rotation
            val work = if (rot == 0) rgba else GPUPixel.rotateRgbaImage(rgba, w, h, rot) ?: rgba

            val cw: Int
            val ch: Int
            // A 90 or 270 rotation that succeeded swaps the dimensions, e.g. 640x480 at rot=90 is
            // processed as 480x640.
            if ((rot == 90 || rot == 270) && work !== rgba) { cw = h; ch = w } else { cw = w; ch = h }

            // Faces are detected only every third frame. Other frames reuse the last landmarks; a
            // detection that finds no face clears them, and the reshape filter gets an empty array.
            detectTick++
            if (detectTick >= 3) {
                detectTick = 0
                val f = try {
                    // Detection runs on the upright image with the same dimensions and stride as
                    // the filters, and a throw counts as finding no face.
                    faceDetector?.detect(work, cw, ch, cw * 4, 0, 0)
                } catch (t: Throwable) {
                    null
                }
                lastLandmarks = f?.takeIf { it.isNotEmpty() }
            }
            // Landmarks and parameters are set before ProcessData so that this frame is filtered
            // with them.
            reshape?.SetProperty("face_landmark", lastLandmarks ?: FloatArray(0))
            applyParams()

            // The row stride is cw*4 because the RGBA data is tightly packed.
            gpSource?.ProcessData(work, cw, ch, cw * 4, 0)
            val outRgba = sink?.GetRgbaBuffer()
            // Output size comes from the sink, falling back to the upright input size if the sink
            // is missing.
            val ow = sink?.GetWidth() ?: cw
            val oh = sink?.GetHeight() ?: ch
            // A missing or empty result falls back to the unprocessed frame.
            if (outRgba == null || outRgba.isEmpty() || ow <= 0 || oh <= 0) {
                orig.release()
                return frame
            }
            val outI420 = rgbaToI420Buffer(outRgba, ow, oh)
            orig.release()

            // 定期打点：确认是在处理、分辨率/rotation 多少、有无人脸、滑杆生效。
            if (++frameLogTick >= 90) {
                frameLogTick = 0
                Log.i(TAG, "onFrame ok ${ow}x${oh} rot=$rot face=${(lastLandmarks?.isNotEmpty() == true)} " +
                    "smooth=${BeautyConfig.smooth} thin=${BeautyConfig.thin}")
            }
            // GPUPixel 已产出正向帧 -> rotation 置 0（沿用原 timestamp）。
            return VideoFrame(outI420, 0, frame.timestampNs)
        } catch (t: Throwable) {
            Log.e(TAG, "onFrame error", t)
            // The release is itself guarded, since the error may come after orig was already
            // released.
            try { orig.release() } catch (_: Throwable) {}
            return frame
        }
    }

    // ---------- 转换工具（复用缓冲） ----------

    private fun rgbaOf(size: Int): ByteArray {
        val b = rgbaBuf
        if (b != null && b.size == size) return b
        val nb = ByteArray(size)
        rgbaBuf = nb
        return nb
    }

    /**
     * Uses BT.601 studio-range integer coefficients scaled by 256, adding 128 before the shift to
     * round; each 2x2 block shares one U and V sample, read at row j/2, column x/2. Example:
     * Y=235, U=V=128 gives c=298*219=65262 and R=G=B=(65262+128)>>8=255.
     */
    private fun i420ToRgba(i420: VideoFrame.I420Buffer, w: Int, h: Int, rgba: ByteArray) {
        val yS = i420.strideY
        val uS = i420.strideU
        val vS = i420.strideV
        // duplicate gives independent positions, so reading the planes leaves the buffer's own
        // positions unchanged.
        val yp = i420.dataY.duplicate()
        val up = i420.dataU.duplicate()
        val vp = i420.dataV.duplicate()
        val ya = bufOf({ yBuf }, { yBuf = it }, yp.remaining()).also { yp.get(it) }
        val ua = bufOf({ uBuf }, { uBuf = it }, up.remaining()).also { up.get(it) }
        val va = bufOf({ vBuf }, { vBuf = it }, vp.remaining()).also { vp.get(it) }
        var o = 0
        for (j in 0 until h) {
            val yRow = j * yS
            val cRow = (j shr 1)
            for (x in 0 until w) {
                val yv = (ya[yRow + x].toInt() and 0xFF) - 16
                val cx = x shr 1
                val uv = (ua[cRow * uS + cx].toInt() and 0xFF) - 128
                val vv = (va[cRow * vS + cx].toInt() and 0xFF) - 128
                val c = 298 * yv
                rgba[o++] = clamp((c + 409 * vv + 128) shr 8)
                rgba[o++] = clamp((c - 100 * uv - 208 * vv + 128) shr 8)
                rgba[o++] = clamp((c + 516 * uv + 128) shr 8)
                rgba[o++] = (-1).toByte() // A=255（带符号字节 0xFF = -1）
            }
        }
    }

    /**
     * Allocates a fresh buffer on each call, owned by the returned VideoFrame. U and V come only
     * from the top-left pixel of each 2x2 block, not an average. Example: white (255,255,255)
     * gives Y=((220*255+128)>>8)+16=235 and U=V=128.
     */
    private fun rgbaToI420Buffer(rgba: ByteArray, w: Int, h: Int): JavaI420Buffer {
        val buf = JavaI420Buffer.allocate(w, h)
        val yS = buf.strideY
        val uS = buf.strideU
        val vS = buf.strideV
        val yp = buf.dataY
        val up = buf.dataU
        val vp = buf.dataV
        for (j in 0 until h) {
            for (x in 0 until w) {
                val idx = (j * w + x) * 4
                val r = rgba[idx].toInt() and 0xFF
                val g = rgba[idx + 1].toInt() and 0xFF
                val b = rgba[idx + 2].toInt() and 0xFF
                val y = ((66 * r + 129 * g + 25 * b + 128) shr 8) + 16
                yp.put(j * yS + x, clamp(y))
                if ((j and 1) == 0 && (x and 1) == 0) {
                    val cx = x shr 1
                    val cy = j shr 1
                    val u = ((-38 * r - 74 * g + 112 * b + 128) shr 8) + 128
                    val v = ((112 * r - 94 * g - 18 * b + 128) shr 8) + 128
                    up.put(cy * uS + cx, clamp(u))
                    vp.put(cy * vS + cx, clamp(v))
                }
            }
        }
        return buf
    }

    /**
     * Same reuse rule as rgbaOf; the getter and setter choose which cached field holds the array.
     */
    private fun bufOf(get: () -> ByteArray?, set: (ByteArray) -> Unit, size: Int): ByteArray {
        val b = get()
        if (b != null && b.size == size) return b
        val nb = ByteArray(size)
        set(nb)
        return nb
    }

    /**
     * Values above 127 become negative bytes when stored, which still carry the intended unsigned
     * pixel value.
     */
    private fun clamp(v: Int): Byte = (if (v < 0) 0 else if (v > 255) 255 else v).toByte()

    /**
     * Destroys each native object in its own try so one failure does not skip the rest, then
     * clears the references so ensureChain rebuilds the whole chain on the next enabled frame;
     * gpInited and the conversion arrays are kept.
     */
    fun release() {
        try { gpSource?.Destroy() } catch (t: Throwable) {}
        try { beauty?.Destroy() } catch (t: Throwable) {}
        try { reshape?.Destroy() } catch (t: Throwable) {}
        try { sink?.Destroy() } catch (t: Throwable) {}
        try { faceDetector?.destroy() } catch (t: Throwable) {}
        gpSource = null
        beauty = null
        reshape = null
        sink = null
        faceDetector = null
        chainReady = false
        enabled = false
        lastLandmarks = null
    }
}
