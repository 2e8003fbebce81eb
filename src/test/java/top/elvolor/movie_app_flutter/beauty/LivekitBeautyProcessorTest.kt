/*
 * Tests LivekitBeautyProcessor through the native channel the Flutter side uses: liveBeauty
 * enables or releases it, and hand-built I420 frames are fed to onFrame. The processor is a single
 * shared object and BeautyConfig fields are global, so @After releases one and zeroes whiten on
 * the other. That keeps one test's landmarks or whitening out of the next.
 */
package top.elvolor.movie_app_flutter.beauty

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers
import org.webrtc.JavaI420Buffer
import org.webrtc.VideoFrame
import top.elvolor.movie_app_flutter.MainActivity
import top.elvolor.movie_app_flutter.callNative
import top.elvolor.movie_app_flutter.broadcast.BeautyConfig

/** Plays flutter_webrtc's local track: the Flutter side turns beauty on, the track hands over frames. */
@RunWith(RobolectricTestRunner::class)
class LivekitBeautyProcessorTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun liveBeauty(enabled: Boolean) = activity.callNative("liveBeauty", mapOf("enabled" to enabled))

    /** A grey 4x2 camera frame, turned 90 degrees. */
    private fun cameraFrame(): VideoFrame {
        // The frame has 4x2 luma and 2x1 U and V planes, with Y set to 100 everywhere.
        val buf = JavaI420Buffer.allocate(4, 2)
        for (i in 0 until 8) buf.dataY.put(i, 100)
        // -128 as a byte is 0x80, which is the neutral chroma value 128.
        for (i in 0 until 2) { buf.dataU.put(i, -128); buf.dataV.put(i, -128) }
        // A rotation of 90 and a fixed timestamp let the test check that the output comes out
        // upright and keeps the capture time.
        return VideoFrame(buf, 90, 123_456L)
    }

    private fun meanLuma(frame: VideoFrame): Double {
        val b = frame.buffer.toI420()!!
        // Masking with 0xFF reads luma as unsigned, and indexing by strideY skips any row padding.
        return (0 until b.height).flatMap { y -> (0 until b.width).map { x -> b.dataY.get(y * b.strideY + x).toInt() and 0xFF } }.average()
    }

    @After
    fun turnOff() {
        LivekitBeautyProcessor.release()
        BeautyConfig.whiten = 0
    }

    @Test
    fun enabledProcessorGivesAnUprightWhitenedFrameWithTheSameTimestamp() {
        BeautyConfig.whiten = 100
        liveBeauty(true)
        val input = cameraFrame()

        val out = LivekitBeautyProcessor.onFrame(input)

        // Turning the 4x2 frame by 90 degrees swaps its sides to 2x4 and leaves a rotation of 0.
        assertEquals(2, out.buffer.width)
        assertEquals(4, out.buffer.height)
        assertEquals(0, out.rotation)
        assertEquals(123_456L, out.timestampNs)
        // With whiten at 100, the average luma must rise by more than 20 from its starting value
        // of 100.
        assertTrue(meanLuma(out) > meanLuma(input) + 20)
    }

    @Test
    fun aFaceThatLeavesTheFrameIsForgottenAtTheNextDetection() {
        liveBeauty(true)
        // These are 106 points stored as x,y pairs, set as if a face had been seen before.
        ReflectionHelpers.setField(LivekitBeautyProcessor, "lastLandmarks", FloatArray(212) { 0.5f })

        repeat(3) { LivekitBeautyProcessor.onFrame(cameraFrame()) }

        assertNull(ReflectionHelpers.getField(LivekitBeautyProcessor, "lastLandmarks"))
    }

    @Test
    fun disabledProcessorHandsTheSameFrameBack() {
        liveBeauty(true)
        liveBeauty(false)
        val input = cameraFrame()

        // After release, onFrame returns the very same frame object, not a copy.
        assertSame(input, LivekitBeautyProcessor.onFrame(input))
    }
}
