/*
 * Draws the source bitmap through a clamped BitmapShader into a rounded rectangle on a new
 * ARGB_8888 bitmap of the same size, then recycles the source. The key includes the radius, so
 * Picasso caches each radius separately.
 */
package com.vellario.dreamtree.app.view;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * Picasso transformation that rounds the corners of a bitmap by the given radius in pixels.
 */
public class RadiusTransformation implements Transformation {

    int radius_;

    public RadiusTransformation(int radius) {
        radius_ = radius;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        Bitmap result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        new Canvas(result).drawRoundRect(new RectF(0, 0, source.getWidth(), source.getHeight()), radius_, radius_, paint);
        // Picasso's Transformation contract requires the source to be recycled when a new bitmap
        // is returned.
        source.recycle();
        return result;
    }

    @Override
    public String key() {
        return "radius(" + radius_ + ")";
    }
}
