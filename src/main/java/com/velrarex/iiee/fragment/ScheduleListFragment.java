/*
 * Shows a vertical list of schedules with a slide-in animation. onCreateView inflates the layout
 * and finds the RecyclerView. The host then calls setAdapter with the data and the sort flag. That
 * call builds a ScheduleListAdapter, plays the layout animation and attaches a vertical
 * LinearLayoutManager.
 */
package com.velrarex.iiee.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velrarex.iiee.R;
import com.velrarex.iiee.adapter.ScheduleListAdapter;
import com.velrarex.iiee.model.ScheduleObject;

import java.util.List;

public class ScheduleListFragment extends Fragment {

    /**
     * Assigned in onCreateView, so setAdapter and runLayoutAnimation can only be called once the
     * view exists.
     */
    private RecyclerView mListSchedules;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_schedule_list, container, false);
        initializeVariables(view);
        return view;
    }

    private void initializeVariables(View view) {
        mListSchedules = view.findViewById(R.id.list_schedule);
    }

    /**
     * Replaces any earlier adapter on every call; isAscending is passed unchanged to
     * ScheduleListAdapter.
     */
    public void setAdapter(List<ScheduleObject> schedules, boolean isAscending) {
        ScheduleListAdapter listAdapter = new ScheduleListAdapter(getContext(), schedules, isAscending);
        mListSchedules.setAdapter(listAdapter);
        runLayoutAnimation();
        LinearLayoutManager listLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        mListSchedules.setLayoutManager(listLayoutManager);
    }

    /**
     * Does nothing until an adapter is attached. Otherwise it loads the animation, forces a rebind
     * and schedules the animation, so the rows animate on the next layout pass.
     */
    public void runLayoutAnimation() {
        if (mListSchedules.getAdapter() != null) {
            final Context context = getContext();
            final LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(context, R.anim.layout_slide_from_bottom);
            mListSchedules.setLayoutAnimation(controller);
            mListSchedules.getAdapter().notifyDataSetChanged();
            mListSchedules.scheduleLayoutAnimation();
        }
    }
}
