/*
 * Loads headline images and their links from the website API with the user's bearer token and
 * shows them in a vertical RecyclerView with dividers. Each fetch, from view creation or
 * swipe-to-refresh, first empties the list, then fills mObjects from the JSON array and rebuilds
 * the adapter. A row with a non-empty URL opens it in an external viewer. Request or parse
 * failures show the error panel instead of the list.
 */
package com.velrarex.iiee.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.velrarex.iiee.R;
import com.velrarex.iiee.adapter.NewsAdapter;
import com.velrarex.iiee.helper.APIHelper;
import com.velrarex.iiee.helper.UserHelper;
import com.velrarex.iiee.helper.listener.LoadMoreRecyclerViewListener;
import com.velrarex.iiee.model.NewsObject;
import com.github.ybq.android.spinkit.SpinKitView;
import com.koushikdutta.ion.Ion;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PortalNewsFragment extends Fragment {

    /**
     * Shared by getNews, which refills it, and by setAdapter and runLayoutAnimation, which read
     * it.
     */
    public List<NewsObject> mObjects = new ArrayList<>();
    private SpinKitView mLoadingView;
    private TextView mLabelLoading;
    private RecyclerView mListNews;
    private EditText mInputSearch;

    private int mTotalCount = 0;
    private LoadMoreRecyclerViewListener mScrollListener;
    private SwipeRefreshLayout mSwipeRefresh;
    private LinearLayout mLayoutSnap;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_portal_news, container, false);

        initializeVariables(v);
        getNews();
        return v;
    }

    private void initializeVariables(View v) {
        mLabelLoading = (TextView) v.findViewById(R.id.lbl_loading);
        mListNews = (RecyclerView) v.findViewById(R.id.list_news);
        mInputSearch = (EditText) v.findViewById(R.id.input_search);
        mLoadingView = (SpinKitView) v.findViewById(R.id.loading_view);
        mSwipeRefresh = (SwipeRefreshLayout) v.findViewById(R.id.swipe_refresh);
        mLayoutSnap = (LinearLayout) v.findViewById(R.id.snap);

        final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        mListNews.setLayoutManager(layoutManager);


        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getContext(),
                layoutManager.getOrientation());
        mListNews.addItemDecoration(dividerItemDecoration);

        mSwipeRefresh.setOnRefreshListener(() -> {
            getNews();
        });
    }

    private void getNews() {
        // An empty adapter is installed first, so old headlines vanish while the request runs.
        mObjects.clear();
        setAdapter();

        mLayoutSnap.setVisibility(View.GONE);
        mLoadingView.setVisibility(View.VISIBLE);

        Ion.with(getContext())
                .load("https://" + APIHelper.with(getContext()).getWebsiteUrl() + "/api/web/getHeadlinesImages/getAll")
                .setHeader("Authorization", "Bearer " + UserHelper.with(getContext()).getToken())
                .asString()
                .setCallback((e, result) -> {
                    // If the fragment is no longer attached when the response arrives, the
                    // callback returns before touching any view.
                    if (getActivity() == null) return;
                    mLoadingView.setVisibility(View.GONE);
                    // Ends the pull indicator whether this fetch came from a swipe or from
                    // onCreateView.
                    mSwipeRefresh.setRefreshing(false);
                    if (e == null) {
                        try {
                            final JSONArray array = new JSONArray(result);
                            // Cleared again in case anything was added between the request start
                            // and this response.
                            mObjects.clear();
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject jsonObject = array.getJSONObject(i);
                                mObjects.add(getNewsObject(jsonObject));
                            }
                            // A new adapter is built over the refilled list rather than notifying
                            // the old one.
                            setAdapter();
                        } catch (JSONException ev) {
                            ev.printStackTrace();
                            mLayoutSnap.setVisibility(View.VISIBLE);
                        }
                    } else {
                        mLayoutSnap.setVisibility(View.VISIBLE);
                    }

                });
    }

    private void setAdapter() {

        // The adapter receives mObjects itself, so later changes to that list affect the adapter.
        final NewsAdapter adapter = new NewsAdapter(mObjects);
        mListNews.setAdapter(adapter);
        runLayoutAnimation();

        // Open the news link in an external viewer, if one is set
        adapter.setOnItemClickListener(object -> {
            // Items whose URL was null in the JSON hold "", so tapping them does nothing.
            if (object.getUrl() != null && !object.getUrl().isEmpty()) {
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(object.getUrl()));
                getContext().startActivity(intent);
            }
        });
    }


    private NewsObject getNewsObject(JSONObject json) throws JSONException {
        final NewsObject object = new NewsObject();
        object.setId(json.getInt("id"));
        object.setImageUrl(json.getString("imageUrl"));
        // A null "url" becomes "", while "id" and "imageUrl" are required and throw if missing,
        // failing the whole response.
        object.setUrl(json.isNull("url") ? "" : json.getString("url"));
        return object;
    }

    public void runLayoutAnimation() {
        // With an empty list, for example right after getNews clears it, no animation is
        // scheduled.
        if (mObjects.size() > 0) {
            Context context = getContext();

            LayoutAnimationController controller =
                    AnimationUtils.loadLayoutAnimation(context, R.anim.layout_slide_from_bottom);

            mListNews.setLayoutAnimation(controller);
            // The layout animation only runs on the next layout pass, so a data-changed
            // notification is sent to trigger one.
            mListNews.getAdapter().notifyDataSetChanged();
            mListNews.scheduleLayoutAnimation();
        }
    }
}
