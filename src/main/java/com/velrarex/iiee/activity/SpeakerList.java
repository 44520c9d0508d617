/*
 * Lists event speakers fetched as a JSON array from the event API and shows them in a vertical
 * RecyclerView. getSpeakers clears the shared mObjects list, rebinds an empty adapter, shows the
 * spinner and sends an asynchronous string request. Its callback turns each element into a speaker
 * through getSpeaker, adds it to mObjects and rebinds. setAdapter wraps the same list in a fresh
 * adapter each time, and runLayoutAnimation plays the slide-in only for a non-empty list. The
 * spinner's visibility also serves as the in-flight flag for pull-to-refresh.
 */
package com.velrarex.iiee.activity;

import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.velrarex.iiee.R;
import com.velrarex.iiee.helper.APIHelper;
import com.velrarex.iiee.adapter.SpeakerListAdapter;
import com.velrarex.iiee.model.SpeakerObject;
import com.github.ybq.android.spinkit.SpinKitView;
import com.koushikdutta.ion.Ion;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpeakerList extends Base {
    private RecyclerView mListSpeaker;
    private SpinKitView mLoadingView;
    private SwipeRefreshLayout mSwipeRefresh;
    /**
     * Error layout: shown when the request or the parsing fails, and hidden when a new fetch
     * begins.
     */
    private LinearLayout mLayoutSnap;

    /**
     * One list shared by every adapter that setAdapter creates; it is cleared and refilled on each
     * fetch.
     */
    private List<SpeakerObject> mObjects = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_speaker_list);

        initializeVariables();

        findViewById(R.id.btn_back).setOnClickListener(v -> {
            finish();
        });

        mSwipeRefresh.setOnRefreshListener(() -> {
            // A visible spinner means a request is still pending, so the swipe is ignored rather
            // than starting a second fetch that would add to the same list.
            if(mLoadingView.getVisibility() != View.VISIBLE) {
                getSpeakers();
            }

            // The swipe indicator is dropped at once; loading progress is shown by the spinner
            // instead.
            mSwipeRefresh.setRefreshing(false);
        });

        getSpeakers();
    }

    private void initializeVariables() {
        mListSpeaker = (RecyclerView) findViewById(R.id.list_speaker);
        mLoadingView = (SpinKitView) findViewById(R.id.loading_view);
        mSwipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh);
        mLayoutSnap = (LinearLayout) findViewById(R.id.snap);

        ((TextView) findViewById(R.id.text_title)).setText("Speakers");
    }

    private void getSpeakers() {
        // Clearing and rebinding first empties the screen while the new request runs.
        mObjects.clear();
        setAdapter();

        mLayoutSnap.setVisibility(View.GONE);
        mLoadingView.setVisibility(View.VISIBLE);

        Ion.with(this).load("http://" + APIHelper.with(this).getEventUrl() + "/api/speaker").asString()
                .setCallback((e, result) -> {
                    // The spinner is hidden on both the success path and the failure path.
                    mLoadingView.setVisibility(View.GONE);

                    if(e == null) {
                        try {
                            JSONArray array = new JSONArray(result);

                            for(int x = 0; x < array.length(); x++) {
                                JSONObject object = array.getJSONObject(x);

                                // If any element lacks one of the fields, getString throws and the
                                // catch shows the error layout. Speakers added before that element
                                // stay in mObjects, and the rebind on the next line is skipped.
                                mObjects.add(getSpeaker(object));
                            }

                            setAdapter();
                        } catch (JSONException e1) {
                            e1.printStackTrace();

                            mLayoutSnap.setVisibility(View.VISIBLE);
                        }
                    } else
                        mLayoutSnap.setVisibility(View.VISIBLE);
                });
    }

    /**
     * A new adapter and a new LinearLayoutManager are made on every call, and both work over the
     * same mObjects list.
     */
    private void setAdapter() {
        SpeakerListAdapter adapter = new SpeakerListAdapter(this, mObjects);

        mListSpeaker.setAdapter(adapter);
        runLayoutAnimation();

        LinearLayoutManager manager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        mListSpeaker.setLayoutManager(manager);
    }

    public void runLayoutAnimation() {
        // With an empty list, as right after the clear at the start of a fetch, no animation is
        // scheduled.
        if(mObjects.size() > 0) {
            final LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(this, R.anim.layout_slide_from_bottom);
            mListSpeaker.setLayoutAnimation(controller);
            mListSpeaker.getAdapter().notifyDataSetChanged();
            mListSpeaker.scheduleLayoutAnimation();
        }
    }

    /**
     * Every field is read with getString, which throws JSONException for a missing key; the
     * exception reaches the catch in the request callback.
     */
    private SpeakerObject getSpeaker(JSONObject object) throws JSONException {
        SpeakerObject speaker = new SpeakerObject();
        speaker.setId(object.getString("id"));
        speaker.setFirstName(object.getString("firstName"));
        speaker.setLastName(object.getString("lastName"));
        speaker.setImageUrl(object.getString("imageUrl"));
        speaker.setCompanyName(object.getString("companyName"));
        speaker.setProfession(object.getString("profession"));

        return  speaker;
    }
}
