/*
 * Checks ShadowPainter's shadow geometry by drawing on a Canvas that records the rects and ovals
 * it receives, with Robolectric supplying the Android graphics classes; each test uses the
 * identity matrix.
 */
package app.shadow

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ShadowPainterTest {
    private val painter = ShadowPainter(Color.BLUE)

    /** Records the rects and arc ovals drawn on it. */
    private val canvas = object : Canvas() {
        val drawn = mutableListOf<RectF>()
        override fun drawRect(rect: RectF, paint: Paint) {
            drawn.add(RectF(rect))
        }
        override fun drawArc(oval: RectF, startAngle: Float, sweepAngle: Float, useCenter: Boolean, paint: Paint) {
            drawn.add(RectF(oval))
        }
    }

    @Test
    fun rectShadowMovesTopUpByElevationAndKeepsBottom() {
        painter.drawRectShadow(canvas, Matrix(), RectF(10f, 100f, 50f, 110f), 8)
        // With elevation 8, the top moves from 100 to 92 while left, right and bottom stay at 10,
        // 50 and 110.
        assertEquals(listOf(RectF(10f, 92f, 50f, 110f)), canvas.drawn)
    }

    @Test
    fun arcShadowGrowsRectByElevationOnlyForPositiveSweep() {
        painter.drawArcShadow(canvas, Matrix(), RectF(0f, 0f, 100f, 100f), 10, 0f, 90f)
        painter.drawArcShadow(canvas, Matrix(), RectF(0f, 0f, 100f, 100f), 10, 0f, -90f)
        // A sweep of +90 grows each side by the elevation, from 0..100 to -10..110; a sweep of -90
        // draws the rect unchanged.
        assertEquals(listOf(RectF(-10f, -10f, 110f, 110f), RectF(0f, 0f, 100f, 100f)), canvas.drawn)
    }

    @Test
    fun arcShadowOfRectWithNoWidthDrawsNothing() {
        painter.drawArcShadow(canvas, Matrix(), RectF(5f, 5f, 5f, 50f), 10, 0f, -90f)
        // Left and right are both 5, so no arc is drawn even with a nonzero elevation.
        assertEquals(emptyList<RectF>(), canvas.drawn)
    }

    @Test
    fun colorPaintTakesShadowColorAtAlpha68() {
        painter.setShadowColor(Color.RED)
        // The shadow's RGB comes from the new color, red here, with alpha fixed at 68.
        assertEquals(Color.argb(68, 255, 0, 0), painter.colorPaint.color)
    }
}
