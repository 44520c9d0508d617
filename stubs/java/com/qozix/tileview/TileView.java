// Stand-in for the unserved library TileView (com.qozix.tileview), written for this app.
// A scrollable, scalable view over a map of setSize(w, h) pixels. It draws no tiles (detail
// levels are only recorded); it places marker views at their map x/y times the current scale,
// shifted by anchor fractions of the marker's own size, pans by drag, zooms by pinch within the
// scale limits, and reports taps on markers to the MarkerTapListener.
package com.qozix.tileview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class TileView extends ViewGroup {

    /** Told which marker was tapped; x and y are the tap point in unscaled map pixels. */
    public interface MarkerTapListener {
        void onMarkerTap(View view, int x, int y);
    }

    private static final long SLIDE_DURATION_MS = 400;

    private int mMapWidth;
    private int mMapHeight;
    private float mScale = 1f;
    private float mMinScale = 0.01f;
    private float mMaxScale = Float.MAX_VALUE;
    private boolean mShouldRenderWhilePanning;
    private final List<DetailLevel> mDetailLevels = new ArrayList<>();
    private MarkerTapListener mMarkerTapListener;
    private ValueAnimator mSlideAnimator;

    private final GestureDetector mGestureDetector;
    private final ScaleGestureDetector mScaleDetector;

    public TileView(Context context) {
        super(context);
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                scrollBy(Math.round(distanceX), Math.round(distanceY));
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return dispatchMarkerTap(e.getX(), e.getY());
            }
        });
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                scaleAround(mScale * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
    }

    /** Size of the whole map, in pixels at scale 1. */
    public void setSize(int width, int height) {
        mMapWidth = width;
        mMapHeight = height;
        requestLayout();
        scrollTo(getScrollX(), getScrollY());
    }

    /** Recorded only: this stand-in draws no tiles. */
    public void setShouldRenderWhilePanning(boolean shouldRender) {
        mShouldRenderWhilePanning = shouldRender;
    }

    /** Recorded only: this stand-in draws no tiles. */
    public void addDetailLevel(float scale, String pathPattern, int tileWidth, int tileHeight) {
        mDetailLevels.add(new DetailLevel(scale, pathPattern, tileWidth, tileHeight));
    }

    /** Sets the scale (clamped to the limits), keeping the centre of the viewport in place. */
    public void setScale(float scale) {
        scaleAround(scale, getWidth() / 2f, getHeight() / 2f);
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
        return view;
    }

    public void setMarkerTapListener(MarkerTapListener listener) {
        mMarkerTapListener = listener;
    }

    /** Animates to the given scale while scrolling so map point (x, y) ends at the view's centre. */
    public void slideToAndCenterWithScale(final double x, final double y, float scale) {
        cancelSlide();
        final float startScale = mScale;
        final float endScale = clampScale(scale);
        final double startX = (getScrollX() + getWidth() / 2f) / mScale;
        final double startY = (getScrollY() + getHeight() / 2f) / mScale;
        mSlideAnimator = ValueAnimator.ofFloat(0f, 1f);
        mSlideAnimator.setDuration(SLIDE_DURATION_MS);
        mSlideAnimator.addUpdateListener(animation -> {
            float t = animation.getAnimatedFraction();
            mScale = clampScale(startScale + (endScale - startScale) * t);
            requestLayout();
            scrollTo((int) Math.round((startX + (x - startX) * t) * mScale - getWidth() / 2f),
                    (int) Math.round((startY + (y - startY) * t) * mScale - getHeight() / 2f));
        });
        mSlideAnimator.start();
    }

    // ---- internals ----

    private float clampScale(float scale) {
        return Math.max(mMinScale, Math.min(mMaxScale, scale));
    }

    private int scaledWidth() {
        return Math.round(mMapWidth * mScale);
    }

    private int scaledHeight() {
        return Math.round(mMapHeight * mScale);
    }

    /** Changes the scale keeping the map point under view point (fx, fy) where it is. */
    private void scaleAround(float scale, float fx, float fy) {
        float mapX = (getScrollX() + fx) / mScale;
        float mapY = (getScrollY() + fy) / mScale;
        mScale = clampScale(scale);
        requestLayout();
        scrollTo(Math.round(mapX * mScale - fx), Math.round(mapY * mScale - fy));
    }

    private void cancelSlide() {
        if (mSlideAnimator != null) {
            mSlideAnimator.cancel();
            mSlideAnimator = null;
        }
    }

    private boolean dispatchMarkerTap(float viewX, float viewY) {
        int cx = Math.round(viewX) + getScrollX();
        int cy = Math.round(viewY) + getScrollY();
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if (child.getVisibility() == VISIBLE
                    && cx >= child.getLeft() && cx < child.getRight()
                    && cy >= child.getTop() && cy < child.getBottom()) {
                if (mMarkerTapListener != null) {
                    mMarkerTapListener.onMarkerTap(child, Math.round(cx / mScale), Math.round(cy / mScale));
                }
                return true;
            }
        }
        return false;
    }

    /** Keeps the scroll position inside the scaled map. */
    @Override
    public void scrollTo(int x, int y) {
        int maxX = Math.max(0, scaledWidth() - getWidth());
        int maxY = Math.max(0, scaledHeight() - getHeight());
        super.scrollTo(Math.max(0, Math.min(x, maxX)), Math.max(0, Math.min(y, maxY)));
    }

    @Override
    protected int computeHorizontalScrollRange() {
        return scaledWidth();
    }

    @Override
    protected int computeVerticalScrollRange() {
        return scaledHeight();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        scrollTo(getScrollX(), getScrollY());
    }

    @Override
    protected void onDetachedFromWindow() {
        cancelSlide();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(unspecified, unspecified);
        }
        setMeasuredDimension(resolveSize(scaledWidth(), widthMeasureSpec),
                resolveSize(scaledHeight(), heightMeasureSpec));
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

    /** All touches go to the map itself: drags pan, pinches zoom, taps are hit-tested on markers. */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            cancelSlide();
        }
        mScaleDetector.onTouchEvent(ev);
        if (!mScaleDetector.isInProgress()) {
            mGestureDetector.onTouchEvent(ev);
        }
        return true;
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof MarkerLayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new MarkerLayoutParams(0, 0, 0f, 0f);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new MarkerLayoutParams(0, 0, 0f, 0f);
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

    private static final class DetailLevel {
        final float scale;
        final String pathPattern;
        final int tileWidth;
        final int tileHeight;

        DetailLevel(float scale, String pathPattern, int tileWidth, int tileHeight) {
            this.scale = scale;
            this.pathPattern = pathPattern;
            this.tileWidth = tileWidth;
            this.tileHeight = tileHeight;
        }
    }
}
