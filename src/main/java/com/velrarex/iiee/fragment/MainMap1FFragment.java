/*
 * Shows the first-floor plan as a zoomable TileView, 4608 by 2048 pixels in 256-pixel tiles, which
 * makes 18 columns by 8 rows. addPin marks a point and glides to it, while restoreMap replaces the
 * map and discards every pin. Both need onCreateView to have run first.
 */
package com.velrarex.iiee.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.velrarex.iiee.R;
import com.qozix.tileview.TileView;

public class MainMap1FFragment extends Fragment {

    // Map Variables
    public final int MAP_FIXED_X = 4608;
    public final int MAP_FIXED_Y = 2048;
    public final int MAP_TILE_X = 256;
    public final int MAP_TILE_Y = 256;

    /**
     * Offsets by half the pin image's width left and its full height up, so the pin's bottom
     * centre sits on the point.
     */
    public final float MAP_ANCHOR_X = -0.50f;
    public final float MAP_ANCHOR_Y = -1.0f;

    // Views
    private FrameLayout mContainerMap;
    private TileView mMap;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_main_map_container, container, false);

        initializeVariables(v);

        return v;
    }

    private void initializeVariables(View v) {
        mContainerMap = v.findViewById(R.id.container_map);

        initMap();
    }

    private void initMap() {
        mMap = new TileView(getActivity());
        mMap.setSize(MAP_FIXED_X, MAP_FIXED_Y);
        mMap.setShouldRenderWhilePanning(true);
        mMap.addDetailLevel(1f, "tiles/map/f1/1f_%d-%d.png", MAP_TILE_X, MAP_TILE_Y);
        mMap.setScale(2.5f);
        mMap.setScaleLimits(1.0f, 3.0f);

        mContainerMap.addView(mMap);
    }

    public void addPin(Double x, Double y) {
        ImageView iv = new ImageView(getActivity());
        iv.setImageResource(R.mipmap.ic_pin);

        mMap.addMarker(iv, x, y, MAP_ANCHOR_X, MAP_ANCHOR_Y);

        // Each call replaces the tap listener, so tapping any pin recentres on the latest one.
        mMap.setMarkerTapListener((view, tx, ty) -> mMap.slideToAndCenterWithScale(x, y, 1.5f));
        new Handler().postDelayed(() -> mMap.slideToAndCenterWithScale(x, y, 1.5f), 700);
    }

    public void restoreMap() {
        if (mContainerMap.getChildCount() > 0)
            mContainerMap.removeView(mMap);

        initMap();
    }

}
