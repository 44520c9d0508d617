// Stand-in for the unserved library TileView (com.qozix.tileview), written for this app.
// A view over a map of setSize(w, h) pixels. It draws no tiles (detail levels are ignored); it
// places marker views at their map x/y times the current scale, shifted by anchor fractions of
// the marker's own size, and reports taps on markers to the MarkerTapListener.
package com.qozix.tileview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class TileView extends ViewGroup {

    /** Told which marker was tapped; x and y are its point in unscaled map pixels. */
    public interface MarkerTapListener {
        void onMarkerTap(View view, int x, int y);
    }

    private int mMapWidth;
    private int mMapHeight;
    private float mScale = 1f;
    private float mMinScale = 0.01f;
    private float mMaxScale = Float.MAX_VALUE;
    private MarkerTapListener mMarkerTapListener;

    public TileView(Context context) {
        super(context);
    }

    /** Size of the whole map, in pixels at scale 1. */
    public void setSize(int width, int height) {
        mMapWidth = width;
        mMapHeight = height;
        requestLayout();
    }

    /** Ignored: this stand-in draws no tiles. */
    public void setShouldRenderWhilePanning(boolean shouldRender) {
    }

    /** Ignored: this stand-in draws no tiles. */
    public void addDetailLevel(float scale, String pathPattern, int tileWidth, int tileHeight) {
    }

    /** Sets the scale, clamped to the limits. */
    public void setScale(float scale) {
        mScale = Math.max(mMinScale, Math.min(mMaxScale, scale));
        requestLayout();
    }

    public void setScaleLimits(float min, float max) {
        mMinScale = min;
        mMaxScale = max;
        setScale(mScale);
    }

    /**
     * Adds a marker view at map point (x, y). anchorX/anchorY are fractions of the marker's size
     * added to its position, e.g. -0.5 and -1.0 put its bottom centre on the point.
     */
    public View addMarker(View view, double x, double y, float anchorX, float anchorY) {
        addView(view, new MarkerLayoutParams(x, y, anchorX, anchorY));
        view.setOnClickListener(v -> {
            if (mMarkerTapListener != null) {
                mMarkerTapListener.onMarkerTap(v, (int) Math.round(x), (int) Math.round(y));
            }
        });
        return view;
    }

    public void setMarkerTapListener(MarkerTapListener listener) {
        mMarkerTapListener = listener;
    }

    /** Jumps (no animation) to the given scale with map point (x, y) at the view's centre. */
    public void slideToAndCenterWithScale(double x, double y, float scale) {
        setScale(scale);
        scrollTo((int) Math.round(x * mScale - getWidth() / 2f), (int) Math.round(y * mScale - getHeight() / 2f));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(unspecified, unspecified);
        }
        setMeasuredDimension(resolveSize(Math.round(mMapWidth * mScale), widthMeasureSpec),
                resolveSize(Math.round(mMapHeight * mScale), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            MarkerLayoutParams lp = (MarkerLayoutParams) child.getLayoutParams();
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            int left = (int) Math.round(lp.x * mScale + lp.anchorX * w);
            int top = (int) Math.round(lp.y * mScale + lp.anchorY * h);
            child.layout(left, top, left + w, top + h);
        }
    }

    private static final class MarkerLayoutParams extends ViewGroup.LayoutParams {
        final double x;
        final double y;
        final float anchorX;
        final float anchorY;

        MarkerLayoutParams(double x, double y, float anchorX, float anchorY) {
            super(WRAP_CONTENT, WRAP_CONTENT);
            this.x = x;
            this.y = y;
            this.anchorX = anchorX;
            this.anchorY = anchorY;
        }
    }
}
