/*
 * Shows a vertical list of activity-schedule entries, each with title, venue and date. newInstance
 * stores the list in the fragment's argument bundle under "data". onCreateView reads it back
 * through initializeVariables and then hands it to the inner adapter. Because the data travels in
 * the arguments, it is available again when the framework recreates the fragment. A fragment built
 * without newInstance has no arguments to read.
 */
package com.velrarex.iiee.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velrarex.iiee.R;
import com.velrarex.iiee.model.ActivityScheduleObject;

import java.io.Serializable;
import java.util.List;

public class ActivityScheduleFragment extends Fragment {
    private List<ActivityScheduleObject> mObjects;
    private RecyclerView mList;

    public static ActivityScheduleFragment newInstance(List<ActivityScheduleObject> objects) {
        ActivityScheduleFragment fragment = new ActivityScheduleFragment();

        Bundle args = new Bundle();
        // The cast needs the passed List implementation to be Serializable (an ArrayList is);
        // otherwise it throws ClassCastException here.
        args.putSerializable("data", (Serializable) objects);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_activityschedule, container, false);

        // Must run before the adapter is built, since it sets both mObjects and mList used on the
        // next two lines.
        initializeVariables(view);
        Adapter adapter = new Adapter(mObjects);
        mList.setAdapter(adapter);

        return view;
    }

    private void initializeVariables(View view) {
        // getArguments() returns null unless the fragment was created through newInstance, so this
        // line relies on that.
        mObjects = (List<ActivityScheduleObject>) getArguments().getSerializable("data");
        mList = (RecyclerView) view.findViewById(R.id.list);
        // LinearLayoutManager defaults to a vertical list.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        mList.setLayoutManager(layoutManager);
    }

    /**
     * Keeps its own reference to the list it is given, and reads rows from that reference.
     */
    private class Adapter extends RecyclerView.Adapter<Adapter.ViewHolder> {
        private List<ActivityScheduleObject> mObjects;

        public Adapter(List<ActivityScheduleObject> objects) {
            mObjects = objects;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            return new ViewHolder(inflater.inflate(R.layout.item_activityschedule, parent, false));
        }

        @Override
        public int getItemCount() {
            return mObjects.size();
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            ActivityScheduleObject object = mObjects.get(position);

            holder.title.setText(object.getTitle());
            holder.venue.setText(object.getVenue());
            holder.date.setText(object.getDate());
        }

        /**
         * Looks up the three text views once per row so that binding only sets text.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            private TextView title;
            private TextView venue;
            private TextView date;

            public ViewHolder(@NonNull View itemView) {
                super(itemView);

                title = (TextView) itemView.findViewById(R.id.text_title);
                venue = (TextView) itemView.findViewById(R.id.text_venue);
                date = (TextView) itemView.findViewById(R.id.text_date);
            }
        }
    }
}
