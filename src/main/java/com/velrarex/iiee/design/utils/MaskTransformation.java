/*
 * Picasso step that cuts an image to the shape of a drawable. transform paints the mask, stretched
 * to the source's size, onto a new ARGB_8888 bitmap, then draws the source over it with SRC_IN.
 * Source pixels therefore survive only with the mask's alpha.
 */
package com.velrarex.iiee.design.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;

import androidx.annotation.DrawableRes;
import androidx.core.content.ContextCompat;

import com.squareup.picasso.Transformation;

/**
 * Picasso transformation that keeps the source only where the mask drawable, stretched to the
 * source's size, is opaque.
 */
public class MaskTransformation implements Transformation {

    private Context mContext;
    private int mMaskId;

    public MaskTransformation(Context context, @DrawableRes int maskId) {
        // The application context is kept so the transformation does not hold on to an activity.
        mContext = context.getApplicationContext();
        mMaskId = maskId;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        Drawable mask = ContextCompat.getDrawable(mContext, mMaskId);

        if (mask == null) {
            // Without a mask the source is returned unchanged and not recycled; Picasso expects
            // the same bitmap back or the old one recycled.
            return source;
        }

        int width = source.getWidth();
        int height = source.getHeight();

        // ARGB_8888 keeps an alpha channel, which SRC_IN needs to cut the shape.
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);

        // The mask is stretched to the source's exact bounds, so its aspect ratio is not kept.
        mask.setBounds(0, 0, width, height);
        mask.draw(canvas);

        // SRC_IN keeps each source pixel with the mask's alpha at that point
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(source, 0, 0, paint);

        // Picasso requires the source to be recycled when a new bitmap is returned.
        source.recycle();

        return result;
    }

    @Override
    public String key() {
        // Picasso caches by this key, so different masks on the same image give separate cache
        // entries.
        return "MaskTransformation(maskId=" + mMaskId + ")";
    }
}
