/*
 * Picasso transformation that crops the bitmap to a centred square, paints that square as a circle
 * and strokes a ring in borderColor just inside its edge. The key includes the colour, so copies
 * with different borders are cached apart.
 */
package org.valrino.tracker;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * Cuts a photo round, centred on its shorter side, and draws a border in the given colour (an
 * ARGB value, such as the scan status colour).
 */
public class RoundedTransformation implements Transformation {
    private final int borderColor;

    public RoundedTransformation(int borderColor) {
        this.borderColor = borderColor;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        // Example: a 300×200 source gives size 200, radius 100 and border max(2, 12.5) = 12.5, and
        // the shader is shifted by (-50, 0) to centre the crop.
        int size = Math.min(source.getWidth(), source.getHeight());
        float radius = size / 2f;
        float borderWidth = Math.max(2f, size / 16f);

        Bitmap rounded = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(rounded);

        BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix centring = new Matrix();
        centring.setTranslate(-(source.getWidth() - size) / 2f, -(source.getHeight() - size) / 2f);
        shader.setLocalMatrix(centring);
        Paint photoPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        photoPaint.setShader(shader);
        canvas.drawCircle(radius, radius, radius, photoPaint);

        Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(borderWidth);
        borderPaint.setColor(borderColor);
        // A stroke is centred on its path, so shrinking the radius by half the width keeps the
        // whole ring inside the bitmap.
        canvas.drawCircle(radius, radius, radius - borderWidth / 2f, borderPaint);

        // Picasso expects the source to be recycled when a transformation returns a new bitmap.
        source.recycle();
        return rounded;
    }

    @Override
    public String key() {
        return "rounded(" + borderColor + ")";
    }
}
