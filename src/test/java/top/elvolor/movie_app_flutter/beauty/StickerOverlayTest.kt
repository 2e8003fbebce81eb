/*
 * Checks StickerOverlay's drawing arithmetic with a Canvas subclass that records circle centres
 * and a copy of each sticker's matrix. Landmarks are normalised x,y pairs. They are scaled by the
 * frame size and then mapped through a frame-to-canvas matrix, which here scales by 2 and then
 * shifts right by 10.
 */
package top.elvolor.movie_app_flutter.beauty

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PointF
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StickerOverlayTest {
    /** Records where the overlay draws. */
    private class RecordingCanvas : Canvas() {
        val dots = ArrayList<PointF>()
        val stickers = ArrayList<Pair<Bitmap, Matrix>>()
        override fun drawCircle(cx: Float, cy: Float, radius: Float, paint: Paint) {
            dots.add(PointF(cx, cy))
        }
        override fun drawBitmap(bitmap: Bitmap, matrix: Matrix, paint: Paint?) {
            // The matrix is copied so that later changes to the caller's instance cannot alter
            // what was recorded.
            stickers.add(bitmap to Matrix(matrix))
        }
    }

    /** The matrix that the camera source uses: scale, then move. */
    private val toCanvas = Matrix().apply { postScale(2f, 2f); postTranslate(10f, 0f) }

    /**
     * Builds count points as x,y pairs, all zero except at the given indices.
     */
    private fun landmarks(count: Int, vararg points: Pair<Int, PointF>) = FloatArray(count * 2).also { lm ->
        for ((i, p) in points) { lm[i * 2] = p.x; lm[i * 2 + 1] = p.y }
    }

    @Test
    fun drawLandmarksPutsEachDotWhereTheMatrixMapsIt() {
        val canvas = RecordingCanvas()

        // Worked through: (0.5, 0.25) on a 100x200 frame is (50, 50), which maps to (110, 100).
        // (1, 1) is (100, 200), which maps to (210, 400).
        StickerOverlay.drawLandmarks(canvas, floatArrayOf(0.5f, 0.25f, 1f, 1f), 100, 200, toCanvas)

        assertEquals(listOf(PointF(110f, 100f), PointF(210f, 400f)), canvas.dots)
    }

    @Test
    fun drawGlassesCentresTheStickerBetweenLandmarks74And77() {
        val canvas = RecordingCanvas()
        // Points 74 and 77 fall at (25, 50) and (75, 50) px. Their midpoint, (50, 50), maps to
        // (110, 100).
        val lm = landmarks(106, 74 to PointF(0.25f, 0.5f), 77 to PointF(0.75f, 0.5f))

        StickerOverlay.drawGlasses(canvas, lm, 100, 100, toCanvas)

        val (bmp, m) = canvas.stickers.single()
        val centre = floatArrayOf(bmp.width / 2f, bmp.height / 2f)
        m.mapPoints(centre)
        assertEquals(110f, centre[0], 0.01f)
        assertEquals(100f, centre[1], 0.01f)
        // Eyes 50 px apart give a sticker 110 px wide from x = -5, which the canvas matrix puts at 0.
        val edge = floatArrayOf(0f, bmp.height / 2f)
        m.mapPoints(edge)
        assertEquals(0f, edge[0], 0.01f)
    }

    @Test
    fun drawGlassesDrawsNothingWithTooFewLandmarksOrEyesCloserThanAPixel() {
        val canvas = RecordingCanvas()

        // An array of only 77 points has no index 77. Eyes 0.005 apart on a 100 px frame are 0.5
        // px apart. Neither call may draw.
        StickerOverlay.drawGlasses(canvas, landmarks(77), 100, 100, toCanvas)
        StickerOverlay.drawGlasses(canvas, landmarks(106, 74 to PointF(0.5f, 0.5f), 77 to PointF(0.505f, 0.5f)), 100, 100, toCanvas)

        assertTrue(canvas.stickers.isEmpty())
    }
}
