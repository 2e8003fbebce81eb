/*
 * Tests GpuPixelVideoSource under Robolectric by faking what it needs. Shadow cameras are
 * registered with the CameraManager, the CAMERA permission is granted or left out, and an
 * ImageReader shadow always returns one small YUV image. Each test calls init and start the way
 * the stream would, then idles every looper so camera callbacks posted to the source's thread run.
 * It then calls the reader's listener by hand to push frames, and reads private fields by
 * reflection to see which camera is open and what state is kept. The @After stop and release also
 * run after tests that already stopped and released, so both calls must tolerate being repeated.
 */
package top.elvolor.movie_app_flutter.beauty

import android.Manifest
import android.content.Context
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.media.Image
import android.media.ImageReader
import java.nio.ByteBuffer
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowImageReader
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.util.ReflectionHelpers

/** Plays the device's camera: the reader hands over a 4x2 grey YUV_420_888 image with three planes. */
@Implements(ImageReader::class)
class ShadowPlanarImageReader : ShadowImageReader() {
    /**
     * Only acquireLatestImage is replaced, and it builds a fresh image with new buffers on every
     * call.
     */
    @Implementation
    protected fun acquireLatestImage(): Image = object : Image() {
        private fun plane(size: Int, rowStride: Int): Plane = object : Plane() {
            override fun getRowStride() = rowStride
            override fun getPixelStride() = 1
            // Every byte of every plane is 120. Through the GPUPixel CPU conversion, Y 120 with U
            // and V offset by -8 gives RGB 109, 128, 106.
            override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(ByteArray(size) { 120 })
        }
        // Y is 4 bytes a row over 2 rows, 8 bytes in all. U and V are subsampled to a single
        // 2-pixel row each, 2 bytes with a row stride of 2. A pixel stride of 1 means the chroma
        // is planar, not interleaved.
        private val planes = arrayOf(plane(8, 4), plane(2, 2), plane(2, 2))
        override fun getFormat() = android.graphics.ImageFormat.YUV_420_888
        override fun getWidth() = 4
        override fun getHeight() = 2
        override fun getTimestamp() = 0L
        override fun getTransform() = 0
        override fun getScalingMode() = 0
        override fun getPlanes(): Array<Plane> = planes
        override fun close() {}
    }
}

/** Plays RootEncoder's stream: init, start with the encoder's SurfaceTexture, frames, stop, release. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPlanarImageReader::class])
class GpuPixelVideoSourceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val source = GpuPixelVideoSource(app)

    /**
     * A camera is visible to the source only after it is added to the shadow CameraManager. Every
     * camera here reports a sensor orientation of 270.
     */
    private fun addCamera(id: String, facing: Int) {
        val c = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(c).set(CameraCharacteristics.LENS_FACING, facing)
        shadowOf(c).set(CameraCharacteristics.SENSOR_ORIENTATION, 270)
        shadowOf(app.getSystemService(Context.CAMERA_SERVICE) as CameraManager).addCamera(id, c)
    }

    private fun startStream() {
        assertTrue(source.init(640, 480, 30, 0))
        source.start(SurfaceTexture(0))
        // Opening the camera is asynchronous and its callbacks are posted to a looper, so without
        // idling no device would be open yet.
        idleCamera()
    }

    /** Cameras "0", "1", ... facing as given, with the CAMERA permission granted. */
    private fun startWithPermission(vararg facings: Int) {
        // The position in the vararg becomes the camera id, so the second facing given is camera
        // "1".
        facings.forEachIndexed { id, facing -> addCamera(id.toString(), facing) }
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        startStream()
    }

    /** Runs what the camera posted to the source's camera thread. */
    private fun idleCamera() = ShadowLooper.getAllLoopers().forEach { shadowOf(it).idle() }

    /**
     * A field that does not exist under this name fails at run time, not at compile time.
     */
    private fun <T> field(name: String): T? = ReflectionHelpers.getField(source, name)

    /** The camera hands the source one frame. */
    private fun deliverFrame() {
        val reader = field<ImageReader>("imageReader")!!
        // mListener is ImageReader's private field holding the listener the source set. Calling it
        // plays the part of the camera producing a frame.
        ReflectionHelpers.getField<ImageReader.OnImageAvailableListener>(reader, "mListener").onImageAvailable(reader)
    }

    /**
     * The test treats a createCaptureRequest that throws as a sign that the device is closed.
     */
    private fun isClosed(camera: CameraDevice) =
        runCatching { camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW) }.isFailure

    @After
    fun endStream() {
        source.stop()
        source.release()
    }

    @Test
    fun startOpensTheFrontCameraAndFramesReachTheEncoderUntilStop() {
        // The back camera is "0" and the front camera is "1". The source is expected to choose the
        // front one.
        startWithPermission(CameraCharacteristics.LENS_FACING_BACK, CameraCharacteristics.LENS_FACING_FRONT)

        val camera = field<CameraDevice>("cameraDevice")!!
        assertEquals("1", camera.id)
        // A session exists, so both the opened callback and the session setup have run.
        assertNotNull(field("session"))
        assertTrue(source.isRunning())

        deliverFrame()
        // Advancing the clock one second between the two frames gives the source a nonzero
        // interval from which to compute lastFps.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1000))
        deliverFrame()
        assertTrue(source.lastFps > 0f)
        // The FaceDetector used here never finds a face, so faceFound stays false.
        assertFalse(source.faceFound)

        source.stop()
        assertFalse(source.isRunning())
        assertTrue(isClosed(camera))
        source.release()
        // After release, the source drops its GPUPixel source reference.
        assertNull(field("gpSource"))
    }

    @Test
    fun aFaceThatLeavesTheFrameIsForgottenAtTheNextDetection() {
        startWithPermission(CameraCharacteristics.LENS_FACING_FRONT)
        // The 212 floats are 106 landmark points stored as x,y pairs. Setting them by reflection
        // makes it look as if a face was seen on an earlier frame.
        ReflectionHelpers.setField(source, "lastLandmarks", FloatArray(212) { 0.5f })

        // Three frames are sent rather than one. The test expects a detection among them to clear
        // the seeded landmarks.
        repeat(3) { deliverFrame() }

        assertFalse(source.faceFound)
        assertNull(field("lastLandmarks"))
    }

    @Test
    fun stopBeforeTheCameraHasOpenedLeavesNoCameraHeld() {
        addCamera("0", CameraCharacteristics.LENS_FACING_FRONT)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        assertTrue(source.init(640, 480, 30, 0))
        // There is no idling after start, so the camera open is still pending when stop runs.
        source.start(SurfaceTexture(0))

        source.stop()
        // Idling after stop lets the late open callback run. The source must then close that
        // device and keep no reference to it.
        idleCamera()

        assertNull(field("cameraDevice"))
    }

    @Test
    fun withoutCameraPermissionNoCameraOpens() {
        addCamera("0", CameraCharacteristics.LENS_FACING_FRONT)

        // Without the permission grant, start still runs, but no camera may open.
        startStream()

        assertNull(field("cameraDevice"))
    }

    @Test
    fun switchCameraClosesTheFrontCameraAndOpensTheBackOne() {
        startWithPermission(CameraCharacteristics.LENS_FACING_FRONT, CameraCharacteristics.LENS_FACING_BACK)
        val front = field<CameraDevice>("cameraDevice")!!

        // The switch also goes through the camera thread, so the loopers are idled before the new
        // device is checked.
        source.switchCamera()
        idleCamera()

        assertTrue(isClosed(front))
        assertEquals("1", field<CameraDevice>("cameraDevice")!!.id)
    }

    @Test
    fun startFallsBackToTheOnlyCameraWhenThereIsNoFrontOne() {
        // The only camera, "0", faces back, and the source falls back to it.
        startWithPermission(CameraCharacteristics.LENS_FACING_BACK)

        assertEquals("0", field<CameraDevice>("cameraDevice")!!.id)
    }
}
