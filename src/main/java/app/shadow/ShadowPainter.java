/*
 * Paints soft shadows on a Canvas: a radial-gradient band around or inside a pie-shaped arc, and a
 * vertical linear-gradient band for a rectangle. setShadowColor derives three alpha steps of one
 * color, which both draw methods copy into shared static color arrays before building a fresh
 * shader on their own Paint. Each draw applies the caller's matrix inside save/restore, and both
 * draw methods modify the RectF they are given.
 */
package app.shadow;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;

import androidx.core.graphics.ColorUtils;

public class ShadowPainter {
    private static final float[] linearPositions = {0, 0.5f, 1};
    private final static int[] linearColors = new int[3];
    /**
     * Slots 1 and 2 are placeholders that drawArcShadow overwrites from the elevation-to-radius
     * ratio on every call.
     */
    private static final float[] radialPositions = {0, 0, 0.5f, 1};
    private final static int[] radialColors = new int[4];
    private int darkColor;
    private int midColor;
    private int clearColor;
    private final Path arcPath = new Path();
    private Paint arcPaint = new Paint();
    private final Paint arcShadowPaint;
    private final Paint rectShadowPaint;
    private final Paint colorPaint = new Paint();

    public ShadowPainter(){
        this(Color.BLACK);
    }

    public ShadowPainter(int shadowColor){
        setShadowColor(shadowColor);
        arcPaint.setColor(Color.TRANSPARENT);

        arcShadowPaint = new Paint(Paint.DITHER_FLAG);
        arcShadowPaint.setStyle(Paint.Style.FILL);

        rectShadowPaint = new Paint(arcShadowPaint);
    }


    public void drawArcShadow(Canvas canvas, Matrix matrix, RectF arcRect, int shadowElevation, float startAngle, float sweepAngle){
        // A negative sweep selects the concave case: the rect is not grown, no clip is applied,
        // and the colors run from transparent to dark so the shadow darkens toward the rim.
        boolean concaveShadow = sweepAngle < 0;
        Path shadowDrawPath = arcPath;
        if (concaveShadow) {
            radialColors[0] = Color.TRANSPARENT;
            radialColors[1] = clearColor;
            radialColors[2] = midColor;
            radialColors[3] = darkColor;
        } else {
            arcPath.rewind();
            arcPath.moveTo(arcRect.centerX(), arcRect.centerY());
            arcPath.arcTo(arcRect, startAngle, sweepAngle);
            arcPath.close();
            arcRect.inset(-shadowElevation, -shadowElevation);
            radialColors[0] = Color.TRANSPARENT;
            radialColors[1] = darkColor;
            radialColors[2] = midColor;
            radialColors[3] = clearColor;
        }

        float radius = arcRect.width() / 2;
        // Guards the division below and the radial gradient, which rejects a non-positive radius.
        if (radius <= 0)
            return;

        // With a 40 px arc grown by elevation 10, radius is 50, so positions[1] = 1 - 10/50 = 0.8,
        // exactly the arc's original edge, and positions[2] = 0.1 + 0.8 = 0.9, halfway across the
        // band.
        radialPositions[1] = 1.0f - shadowElevation / radius;
        radialPositions[2] = (1.0f - radialPositions[1]) / 2 + radialPositions[1];

        RadialGradient arcGradient = new RadialGradient(arcRect.centerX(), arcRect.centerY(), radius,
                radialColors, radialPositions, Shader.TileMode.CLAMP);

        arcShadowPaint.setShader(arcGradient);

        canvas.save();
        canvas.concat(matrix);
        if (!concaveShadow) {
            // Excluding the arc's own wedge keeps the gradient off the shape it shadows.
            canvas.clipPath(shadowDrawPath, Region.Op.DIFFERENCE);
            canvas.drawPath(shadowDrawPath, arcPaint);
        }
        canvas.drawArc(arcRect, startAngle, sweepAngle, true, arcShadowPaint);
        canvas.restore();
    }

    public void drawRectShadow(Canvas canvas, Matrix matrix, RectF shadowRect, int shadowElevation){
        // Net effect: top moves up by the elevation while bottom stays put, e.g. top 100, bottom
        // 200, elevation 8 gives 92 to 200.
        shadowRect.bottom += shadowElevation;
        shadowRect.offset(0, -shadowElevation);

        linearColors[0] = clearColor;
        linearColors[1] = midColor;
        linearColors[2] = darkColor;

        final Shader rectGradient = new LinearGradient(
                shadowRect.left, shadowRect.top, shadowRect.left, shadowRect.bottom,
                linearColors, linearPositions, Shader.TileMode.CLAMP);

        rectShadowPaint.setShader(rectGradient);

        canvas.save();
        canvas.concat(matrix);
        canvas.drawRect(shadowRect, rectShadowPaint);
        canvas.restore();
    }

    public Paint getColorPaint(){
        return colorPaint;
    }

    public void setShadowColor(int shadowColor){
        // Alphas 68, 20 and 0 out of 255 give the dark, mid and clear stops; colorPaint is updated
        // too, so a Paint fetched earlier from getColorPaint follows the new color.
        darkColor = ColorUtils.setAlphaComponent(shadowColor, 68);
        midColor = ColorUtils.setAlphaComponent(shadowColor, 20);
        clearColor = ColorUtils.setAlphaComponent(shadowColor, 0);
        colorPaint.setColor(darkColor);
    }

}
