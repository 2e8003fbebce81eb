/*
 * Draws face-sticker overlays on a Canvas from normalized landmarks stored flat as x,y pairs: each
 * point is scaled by w and h to pixels and then mapped through the caller's matrix. drawLandmarks
 * marks every point for debugging, while drawGlasses places a sunglasses bitmap that is drawn once
 * in code and cached. The paints, the scratch point array and the cached bitmap are shared by all
 * calls.
 */
package top.elvolor.movie_app_flutter.beauty

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import kotlin.math.atan2
import kotlin.math.hypot

/**
 * 人脸贴纸 overlay 的绘制工具。
 * 只负责"画"：给定归一化坐标 -> 像素 -> 经调用方注入的矩阵映射到 canvas。
 */
object StickerOverlay {

    private val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.GREEN
        style = Paint.Style.FILL
    }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.YELLOW
        textSize = 22f
    }
    private val stickerPaint = Paint(Paint.FILTER_BITMAP_FLAG)

    /**
     * Scratch point reused for each mapPoints call, avoiding an allocation per landmark.
     */
    private val tmp = FloatArray(2)

    /** 调试：把归一化 landmark(flat [x,y,...]) 经 matrix 画成点，每 5 个点标一次序号。 */
    fun drawLandmarks(canvas: Canvas, lm: FloatArray, w: Int, h: Int, m: Matrix) {
        val n = lm.size / 2
        for (i in 0 until n) {
            tmp[0] = lm[i * 2] * w
            tmp[1] = lm[i * 2 + 1] * h
            m.mapPoints(tmp)
            canvas.drawCircle(tmp[0], tmp[1], 3f, dotPaint)
            if (i % 5 == 0) canvas.drawText(i.toString(), tmp[0] + 4, tmp[1] - 4, textPaint)
        }
    }

    private var glasses: Bitmap? = null

    /**
     * Built on first use and then cached: two dark ovals joined by a bridge line on a 400x160
     * transparent bitmap.
     */
    private fun glassesBitmap(): Bitmap {
        glasses?.let { return it }
        val bw = 400
        val bh = 160
        val bmp = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        p.color = Color.argb(225, 12, 12, 16)
        val oval = RectF()
        oval.set(25f, 30f, 195f, 135f)
        c.drawOval(oval, p)
        oval.set(205f, 30f, 375f, 135f)
        c.drawOval(oval, p)
        p.strokeWidth = 16f
        p.style = Paint.Style.STROKE
        c.drawLine(195f, 70f, 205f, 70f, p)
        glasses = bmp
        return bmp
    }

    /**
     * 把眼镜（程序化墨镜）按眼距贴到两眼中点，并按两眼连线旋转。
     * 可调：eyeL/eyeR 换索引即可改哪两点定位；scaleW 调大小。
     */
    fun drawGlasses(
        canvas: Canvas, lm: FloatArray, w: Int, h: Int, m: Matrix,
        eyeLIndex: Int = 74,   // 可调：左眼 landmark 索引
        eyeRIndex: Int = 77,   // 可调：右眼 landmark 索引
        scaleW: Float = 2.2f   // 可调：眼镜宽度 = 眼距 * scaleW
    ) {
        // Skipped when either index is past the landmark count, or when the eyes are under one
        // pixel apart.
        val n = lm.size / 2
        if (eyeLIndex >= n || eyeRIndex >= n) return
        val leX = lm[eyeLIndex * 2] * w
        val leY = lm[eyeLIndex * 2 + 1] * h
        val reX = lm[eyeRIndex * 2] * w
        val reY = lm[eyeRIndex * 2 + 1] * h
        val midX = (leX + reX) / 2f
        val midY = (leY + reY) / 2f
        val eyeDist = hypot((reX - leX).toDouble(), (reY - leY).toDouble()).toFloat()
        if (eyeDist < 1f) return
        val ang = Math.toDegrees(atan2((reY - leY).toDouble(), (reX - leX).toDouble())).toFloat()

        val bmp = glassesBitmap()
        val targetW = eyeDist * scaleW
        val s = targetW / bmp.width

        // Centres the bitmap on the origin, scales, rotates, then moves it to the eye midpoint.
        // Example: eyes at (100,200) and (180,200) give eyeDist 80, angle 0, width 176 and scale
        // 0.44, so the 400x160 bitmap becomes 176x70.4 centred at (140,200).
        val per = Matrix()
        per.postTranslate(-bmp.width / 2f, -bmp.height / 2f)
        per.postScale(s, s)
        per.postRotate(ang)
        per.postTranslate(midX, midY) // 平移到两眼中点
        val combined = Matrix(m)
        // preConcat applies per first and the caller's matrix after it, the same pixel-to-canvas
        // mapping drawLandmarks uses.
        combined.preConcat(per)
        canvas.drawBitmap(bmp, combined, stickerPaint)
    }
}
