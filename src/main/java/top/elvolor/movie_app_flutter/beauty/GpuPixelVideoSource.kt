/*
 * Captures camera frames with Camera2, runs them through a GPUPixel chain of beauty and
 * face-reshape filters, and paints the result onto the encoder's surface. The host calls create,
 * then start with the encoder's SurfaceTexture, stop to tear down the camera and its thread, and
 * release to destroy the filter objects. Calling stop alone keeps the filter chain, so a later
 * start reuses it. One background HandlerThread runs the camera callbacks, every onFrame call and
 * queued camera switches, so frame handling and camera reopening never overlap. Tuning values are
 * volatile fields written by callers and read once per frame.
 */
package top.elvolor.movie_app_flutter.beauty

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.media.Image
import android.media.ImageReader
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.util.Log
import android.util.Range
import android.view.Surface
import androidx.core.content.ContextCompat
import com.pedro.encoder.input.sources.video.VideoSource
import com.pixpark.gpupixel.FaceDetector
import com.pixpark.gpupixel.GPUPixel
import com.pixpark.gpupixel.GPUPixelFilter
import com.pixpark.gpupixel.GPUPixelSinkRawData
import com.pixpark.gpupixel.GPUPixelSourceRawData

/**
 * RootEncoder 的 [com.pedro.encoder.input.sources.video.VideoSource] 实现：
 * 用 Camera2 取帧 -> GPUPixel 美颜/塑形滤镜处理 -> 渲染到 RootEncoder 提供的 SurfaceTexture。
 *
 * 渲染到 encoder surface 用 Canvas 方式。
 */
class GpuPixelVideoSource(private val appContext: Context) : VideoSource() {

    companion object {
        private const val TAG = "GpuPixelVS"
        /**
         * Landmark detection runs on one frame out of this many, and the frames in between reuse
         * the last result.
         */
        private const val DETECT_EVERY = 3
    }

    private var gpSource: GPUPixelSourceRawData? = null
    private var beauty: GPUPixelFilter? = null
    private var reshape: GPUPixelFilter? = null
    private var sink: GPUPixelSinkRawData? = null
    private var faceDetector: FaceDetector? = null
    /**
     * Counts frames since the last detection and is only touched on the background thread.
     */
    private var detectTick = 0
    /**
     * Shared by onFrame and drawToEncoder, which both run on the background thread; null means the
     * latest detection found no face.
     */
    private var lastLandmarks: FloatArray? = null
    /**
     * Facing of the camera actually opened, which can differ from desiredFacing after a fallback;
     * switchCamera toggles from this value.
     */
    private var lensFacing = CameraCharacteristics.LENS_FACING_FRONT
    @Volatile private var desiredFacing = CameraCharacteristics.LENS_FACING_FRONT
    /**
     * Used until a chosen camera reports its own sensor orientation.
     */
    private var sensorOrientation = 270

    /**
     * Filter strengths are pushed to the beauty and reshape filters on every frame, so a change
     * from any thread applies from the next frame on.
     */
    @Volatile var vSmooth = 0f
    @Volatile var vWhiten = 0f
    @Volatile var vThin = 0f
    @Volatile var vEye = 0f
    @Volatile var vNose = 0f
    @Volatile var vChin = 0f
    @Volatile var vBridge = 0f
    @Volatile var vLip = 0f
    @Volatile var showLandmarks = false
    @Volatile var showGlasses = false
    /**
     * Written on the background thread after each frame's landmark check, for readers on other
     * threads.
     */
    @Volatile var faceFound = false
    @Volatile var lastFps = 0f  // 流帧率（stream pipeline 实测）

    /**
     * Checked in onOpened and in queued switches, so a camera that finishes opening after stop is
     * closed at once.
     */
    @Volatile private var running = false

    private var cameraManager: CameraManager? = null
    private var cameraDevice: CameraDevice? = null
    private var session: CameraCaptureSession? = null
    private var imageReader: ImageReader? = null
    private var encoderSurface: Surface? = null
    private var encoderSurfaceTexture: SurfaceTexture? = null
    /**
     * Reused across frames while the filter output size stays the same.
     */
    private var renderBitmap: Bitmap? = null

    private var bgThread: HandlerThread? = null
    private var bgHandler: Handler? = null
    /**
     * An empty string marks that openCamera found no camera.
     */
    private var cameraId: String = ""

    // ---- 流帧率统计 ----
    private var frameCount = 0
    private var lastFpsTs = 0L

    /**
     * Always reports success; a failing native init is swallowed here, and the filter objects are
     * built later in start.
     */
    override fun create(width: Int, height: Int, fps: Int, rotation: Int): Boolean {
        Log.i(TAG, "create ${width}x${height} @$fps rot=$rotation")
        // 原生库初始化，失败不致命
        try { GPUPixel.Init(appContext) } catch (_: Throwable) {}
        // GPUPixel 管线放到 start() 再初始化
        return true
    }

    override fun start(surfaceTexture: SurfaceTexture) {
        Log.i(TAG, "start, surfaceTexture=$surfaceTexture")
        encoderSurfaceTexture = surfaceTexture
        // The encoder buffer takes the configured width and height, which gives the size of the
        // canvas that drawToEncoder later locks.
        surfaceTexture.setDefaultBufferSize(width, height)
        encoderSurface = Surface(surfaceTexture)

        // The handler thread must be running before openCamera, because the image listener and
        // camera callbacks are bound to bgHandler.
        initGpuPixel()
        startBackgroundThread()
        // running is set before the camera opens, so onOpened can tell a stop that came first.
        running = true
        openCamera()
    }

    /**
     * Clearing running first makes a late onOpened close its device. The camera is then closed
     * before its thread quits, and the encoder surface is released last. Filter objects stay alive
     * until release.
     */
    override fun stop() {
        Log.i(TAG, "stop")
        running = false
        closeCamera()
        stopBackgroundThread()
        try { encoderSurface?.release() } catch (_: Throwable) {}
        encoderSurface = null
        encoderSurfaceTexture = null
    }

    override fun release() {
        Log.i(TAG, "release")
        // Each object is destroyed in its own try, so one failure does not skip the rest.
        try { gpSource?.Destroy() } catch (_: Throwable) {}
        try { beauty?.Destroy() } catch (_: Throwable) {}
        try { reshape?.Destroy() } catch (_: Throwable) {}
        try { sink?.Destroy() } catch (_: Throwable) {}
        try { faceDetector?.destroy() } catch (_: Throwable) {}
        gpSource = null; beauty = null; reshape = null; sink = null; faceDetector = null
    }

    override fun isRunning() = running

    // ---------- GPUPixel ----------

    private fun initGpuPixel() {
        // Guard so that a second start after stop keeps the chain that is already linked.
        if (gpSource != null) return
        try {
            gpSource = GPUPixelSourceRawData.Create()
            beauty = GPUPixelFilter.Create("BeautyFaceFilter")
            reshape = GPUPixelFilter.Create("FaceReshapeFilter")
            sink = GPUPixelSinkRawData.Create()
            faceDetector = FaceDetector.Create()

            // Data flows from source to beauty to reshape to sink; onFrame feeds gpSource and
            // reads the result from sink.
            gpSource!!.AddSink(beauty)
            beauty!!.AddSink(reshape)
            reshape!!.AddSink(sink)
            Log.i(TAG, "GPUPixel pipeline ready")
        } catch (e: Throwable) {
            Log.e(TAG, "initGpuPixel failed", e)
        }
    }

    // ---------- Camera2 ----------

    private fun startBackgroundThread() {
        bgThread = HandlerThread("GpuVsCam").apply { start() }
        bgHandler = Handler(bgThread!!.looper)
    }

    private fun stopBackgroundThread() {
        // quitSafely lets messages that are already due finish, and join then waits up to 500 ms
        // for the thread to exit.
        bgThread?.quitSafely()
        try { bgThread?.join(500) } catch (_: Throwable) {}
        bgThread = null; bgHandler = null
    }

    @SuppressLint("MissingPermission")
    private fun openCamera() {
        val manager = appContext.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        cameraManager = manager
        try {
            // 优先匹配 desiredFacing；找不到则回退到第一个可用相机
            val id = manager.cameraIdList.firstOrNull { cid ->
                val c = manager.getCameraCharacteristics(cid)
                // The first camera whose facing matches wins. Its orientation and facing are
                // recorded only on a match, so ids that don't match leave the earlier values
                // untouched.
                val match = c.get(CameraCharacteristics.LENS_FACING) == desiredFacing
                if (match) {
                    sensorOrientation = c.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 270
                    lensFacing = desiredFacing
                }
                match
            } ?: manager.cameraIdList.firstOrNull()?.also { cid ->
                val c = manager.getCameraCharacteristics(cid)
                // Fallback when no camera faces the desired way: take the first listed id and
                // adopt whatever facing it reports.
                sensorOrientation = c.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 270
                lensFacing = c.get(CameraCharacteristics.LENS_FACING) ?: CameraCharacteristics.LENS_FACING_FRONT
            }
            cameraId = id ?: ""
            if (cameraId.isEmpty()) { Log.e(TAG, "无可用摄像头"); return }

            // 长边作宽、短边作高；未知尺寸时用 640x480
            val cw = if (width > 0) maxOf(width, height) else 640
            val ch = if (width > 0) minOf(width, height) else 480
            // At most two images can be held at once; onFrame closes each image as soon as it is
            // converted, so the reader does not run out.
            imageReader = ImageReader.newInstance(cw, ch, ImageFormat.YUV_420_888, 2).apply {
                setOnImageAvailableListener({ reader -> onFrame(reader) }, bgHandler)
            }

            // The permission check comes after the reader is built. On denial the reader stays
            // until closeCamera, and no frames arrive.
            if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
                Log.e(TAG, "无相机权限")
                return
            }
            manager.openCamera(cameraId, object : CameraDevice.StateCallback() {
                override fun onOpened(camera: CameraDevice) {
                    // stop may have run while the open was still pending.
                    if (!running) { camera.close(); return }
                    this@GpuPixelVideoSource.cameraDevice = camera
                    createSession()
                }
                override fun onDisconnected(camera: CameraDevice) {
                    camera.close(); this@GpuPixelVideoSource.cameraDevice = null
                }
                override fun onError(camera: CameraDevice, error: Int) {
                    camera.close(); this@GpuPixelVideoSource.cameraDevice = null
                    Log.e(TAG, "相机错误 $error")
                }
            }, bgHandler)
        } catch (e: Throwable) {
            Log.e(TAG, "openCamera failed", e)
        }
    }

    private fun createSession() {
        // Needs both the opened device and the reader from openCamera; if either is missing, no
        // session is made.
        val camera = cameraDevice ?: return
        val reader = imageReader ?: return
        val surface = reader.surface ?: return
        try {
            val fpsRange = pickFpsRange()
            val req = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW).apply {
                addTarget(surface)
                set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
                // Left unset when the camera lists no ranges, so the device picks its own.
                fpsRange?.let { set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, it) }
            }
            camera.createCaptureSession(
                listOf(surface),
                object : CameraCaptureSession.StateCallback() {
                    override fun onConfigured(s: CameraCaptureSession) {
                        this@GpuPixelVideoSource.session = s
                        // From here on, frames repeat into the reader and trigger onFrame on
                        // bgHandler.
                        try { s.setRepeatingRequest(req.build(), null, bgHandler) } catch (e: Throwable) { Log.e(TAG, "setRepeatingRequest failed", e) }
                    }
                    override fun onConfigureFailed(s: CameraCaptureSession) {
                        Log.e(TAG, "会话配置失败")
                    }
                }, bgHandler
            )
        } catch (e: Throwable) {
            Log.e(TAG, "createSession failed", e)
        }
    }

    /** 选下限最高（下限相同则上限最高）的 FPS 档 */
    private fun pickFpsRange(): Range<Int>? = try {
        val ranges = cameraManager?.getCameraCharacteristics(cameraId)
            ?.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES)
        // The score is lower*1000+upper. [15,30] scores 15030 and [30,30] scores 30030, so a fixed
        // 30 fps range beats a variable range with the same top.
        ranges?.maxByOrNull { it.lower * 1000 + it.upper }
    } catch (_: Throwable) { null }

    private fun closeCamera() {
        // The session is closed before its device, and the reader is closed last.
        try { session?.close() } catch (_: Throwable) {}
        session = null
        try { cameraDevice?.close() } catch (_: Throwable) {}
        cameraDevice = null
        try { imageReader?.close() } catch (_: Throwable) {}
        imageReader = null
    }

    /** 切换前后摄 */
    fun switchCamera() {
        // Runs on the camera thread, so closing and reopening cannot interleave with onFrame;
        // nothing happens if the thread is gone or the source is stopped.
        bgHandler?.post {
            if (!running) return@post
            // Toggles away from the facing actually opened, not away from the last request.
            desiredFacing = if (lensFacing == CameraCharacteristics.LENS_FACING_FRONT)
                CameraCharacteristics.LENS_FACING_BACK else CameraCharacteristics.LENS_FACING_FRONT
            Log.i(TAG, "switchCamera -> desiredFacing=$desiredFacing")
            closeCamera()
            openCamera()
        }
    }

    // ---------- 帧处理 ----------

    private fun onFrame(reader: ImageReader) {
        var image: Image? = null
        try {
            // acquireLatestImage drops any older queued image, so slow processing skips frames
            // instead of falling behind.
            image = reader.acquireLatestImage() ?: return
            val rgba = GPUPixel.YUV_420_888toRGBA(image) ?: return
            val w = image.width
            val h = image.height
            // The image is closed right after conversion and set to null so finally does not close
            // it twice; finally still closes it if the conversion threw.
            image.close()
            image = null

            GPUPixel.isFrontCamera(lensFacing)
            // 按传感器方向旋转为直立图像，90/270 度时宽高互换；旋转失败时沿用原图和原宽高
            val rot = (sensorOrientation % 360)
            val upright = GPUPixel.rotateRgbaImage(rgba, w, h, rot) ?: rgba
            // Example: with sensor 270, a 1280x720 frame gives inW 720 and inH 1280 when a new
            // rotated array comes back. If the same array is returned, the original size is kept.
            val inW = if ((rot == 90 || rot == 270) && upright !== rgba) h else w
            val inH = if ((rot == 90 || rot == 270) && upright !== rgba) w else h
            // RGBA uses four bytes per pixel, so a width of 720 gives a 2880-byte row.
            val stride = inW * 4

            // 人脸关键点（降频）
            detectTick++
            if (detectTick >= DETECT_EVERY) {
                // With DETECT_EVERY at 3, detection runs on frames 3, 6, 9 and so on.
                detectTick = 0
                val lm = try {
                    // A detector error counts as no face and clears the landmarks below.
                    faceDetector?.detect(upright, inW, inH, stride, 0, 0)
                } catch (_: Throwable) { null }
                // A detection that finds no face clears the landmarks.
                lastLandmarks = lm?.takeIf { it.isNotEmpty() }
            }
            // 关键点每帧显式 SetProperty 给 reshape 滤镜；无人脸时给空数组，滤镜即不再塑形
            faceFound = (lastLandmarks?.size ?: 0) > 0
            reshape?.SetProperty("face_landmark", lastLandmarks ?: FloatArray(0))

            // 美颜参数
            beauty?.SetProperty("skin_smoothing", vSmooth)
            beauty?.SetProperty("whiteness", vWhiten)
            reshape?.SetProperty("thin_face", vThin)
            reshape?.SetProperty("big_eye", vEye)
            reshape?.SetProperty("nose_slim", vNose)
            reshape?.SetProperty("chin_slim", vChin)
            reshape?.SetProperty("nose_bridge", vBridge)
            reshape?.SetProperty("lip_plump", vLip)

            // GPUPixel 处理
            gpSource?.ProcessData(upright, inW, inH, stride, 0)

            // 拿到处理后的 RGBA，渲染到编码器 Surface
            val outRgba = sink?.GetRgbaBuffer() ?: return
            // Output size falls back to the input size if the sink is gone.
            val ow = sink?.GetWidth() ?: inW
            val oh = sink?.GetHeight() ?: inH
            // An empty buffer or a zero size skips drawing and leaves the FPS count unchanged.
            if (outRgba.isEmpty() || ow <= 0 || oh <= 0) return
            drawToEncoder(outRgba, ow, oh)
            tickFps()
        } catch (e: Throwable) {
            Log.w(TAG, "onFrame error: ${e.message}")
        } finally {
            try { image?.close() } catch (_: Throwable) {}
        }
    }

    private fun drawToEncoder(rgba: ByteArray, w: Int, h: Int) {
        // encoderSurface is null after stop, so frames still in flight draw nothing.
        val surf = encoderSurface ?: return
        var bmp = renderBitmap
        // A new bitmap is made only when the filter output size changes.
        if (bmp == null || bmp.width != w || bmp.height != h) {
            bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            renderBitmap = bmp
        }
        // The copy throws if the buffer holds fewer than w*h*4 bytes, and the frame is then
        // dropped.
        try { bmp.copyPixelsFromBuffer(java.nio.ByteBuffer.wrap(rgba)) } catch (_: Throwable) { return }

        // A locking failure or a null canvas skips the frame without posting.
        val canvas = try { surf.lockCanvas(null) } catch (e: Throwable) {
            Log.w(TAG, "lockCanvas: ${e.message}"); return
        } ?: return
        try {
            canvas.drawColor(Color.BLACK)
            val dw = canvas.width.toFloat()
            val dh = canvas.height.toFloat()
            val bw = w.toFloat()
            val bh = h.toFloat()
            // Center crop: the larger ratio makes the image fill the whole canvas. Example: a
            // 720x1280 bitmap on a 1280x720 canvas scales by about 1.778 to about 1280x2276, so dx
            // is 0 and dy is about -778, cutting equal bands from top and bottom.
            val scale = maxOf(dw / bw, dh / bh)
            val dx = (dw - bw * scale) / 2f
            val dy = (dh - bh * scale) / 2f
            // 前摄做水平镜像，后摄不处理
            val mirror = lensFacing == CameraCharacteristics.LENS_FACING_FRONT
            val mat = Matrix().apply {
                postScale(scale, scale)
                postTranslate(dx, dy)
                // Mirroring is applied last and around the canvas center, so the cropped image
                // stays centered.
                if (mirror) postScale(-1f, 1f, dw / 2f, dh / 2f)
            }
            canvas.drawBitmap(bmp, mat, null)

            // 叠加：关键点或墨镜贴图（与画面使用同一变换矩阵）
            val lm = lastLandmarks
            // Overlays use the landmarks from the last detection, which may be a few frames old,
            // and are drawn only while that detection found a face.
            if (lm != null && lm.isNotEmpty()) {
                if (showLandmarks) StickerOverlay.drawLandmarks(canvas, lm, w, h, mat)
                if (showGlasses) StickerOverlay.drawGlasses(canvas, lm, w, h, mat)
            }
        } finally {
            // Posted in finally, so a locked canvas is always released even if drawing throws.
            try { surf.unlockCanvasAndPost(canvas) } catch (_: Throwable) {}
        }
    }

    /** 统计流管线真实帧率（每 1s 刷新） */
    private fun tickFps() {
        frameCount++
        val now = SystemClock.elapsedRealtime()
        // The first drawn frame only sets the baseline time.
        if (lastFpsTs == 0L) { lastFpsTs = now; return }
        val dt = now - lastFpsTs
        if (dt >= 1000) {
            // Example: 31 frames over 1033 ms give about 30.0 fps, and counting then restarts from
            // this moment.
            lastFps = frameCount * 1000f / dt
            Log.i(TAG, "stream fps=${"%.1f".format(lastFps)} face=$faceFound")
            frameCount = 0
            lastFpsTs = now
        }
    }
}
