/*
 * Page transition where the page moving off to the left slides normally, while the page to the
 * right stays in place behind it, fading and shrinking toward 75% scale.
 */
package com.velrarex.iiee.design.utils;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class DepthPageTransformer implements ViewPager.PageTransformer {
    private static final float MIN_SCALE = 0.75f;

    @Override
    public void transformPage(View page, float position) {
        int pageWidth = page.getWidth();

        if (position < -1) {
            page.setAlpha(0);
        } else if (position <= 0) {
            page.setAlpha(1);
            page.setTranslationX(0);
            page.setScaleX(1);
            page.setScaleY(1);
        } else if (position <= 1) {
            page.setAlpha(1 - position);
            // Offsetting by -position times the width cancels the pager's normal slide, so the
            // page stays put behind the current one.
            page.setTranslationX(pageWidth * -position);

            // For example, at position 0.5 the scale is 0.75 + 0.25 * 0.5 = 0.875 and alpha is
            // 0.5; at position 1 it reaches 0.75 and fully transparent.
            float scaleFactor = MIN_SCALE + (1 - MIN_SCALE) * (1 - Math.abs(position));

            page.setScaleX(scaleFactor);
            page.setScaleY(scaleFactor);
        } else {
            page.setAlpha(0);
        }
    }
}
