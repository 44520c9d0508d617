/*
 * Loads headline images from the configured website's API and lists them in a RecyclerView,
 * reloading on pull-down. getNews empties the shared mObjects list, shows the spinner and sends a
 * GET with a Bearer token through Ion. Its callback either parses a JSON array into NewsObjects
 * and binds a new NewsAdapter, or shows mLayoutSnap on a network or parse error. Tapping an item
 * with a non-empty URL opens it with an ACTION_VIEW intent.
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

public class MainNewsFragment extends Fragment {
    private RecyclerView mListNews;
    private EditText mInputSearch;
    private SpinKitView mLoadingView;
    private TextView mLabelLoading;
    private LoadMoreRecyclerViewListener mScrollListener;
    private SwipeRefreshLayout mSwipeRefresh;
    private LinearLayout mLayoutSnap;

    /**
     * Passed to each new NewsAdapter. runLayoutAnimation checks its size to decide whether the
     * entrance animation runs.
     */
    public List<NewsObject> mObjects = new ArrayList<>();
    private int mTotalCount = 0;
    
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_portal_news, container, false);
        initializeVariables(view);
        getNews();
        return view;
    }

    private void initializeVariables(View view) {
        mLabelLoading = (TextView) view.findViewById(R.id.lbl_loading);
        mListNews = (RecyclerView) view.findViewById(R.id.list_news);
        mInputSearch = (EditText) view.findViewById(R.id.input_search);
        mLoadingView = (SpinKitView) view.findViewById(R.id.loading_view);
        mSwipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh);
        mLayoutSnap = (LinearLayout) view.findViewById(R.id.snap);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        mListNews.setLayoutManager(layoutManager);
        DividerItemDecoration decoration = new DividerItemDecoration(getContext(), layoutManager.getOrientation());
        mListNews.addItemDecoration(decoration);

        // A pull-down reruns the whole load. The callback turns the refresh indicator off whether
        // the request succeeds or fails.
        mSwipeRefresh.setOnRefreshListener(() -> getNews());
    }

    private void getNews() {
        mObjects.clear();
        // Binding an adapter over the now-empty list clears the old rows while the request runs.
        // runLayoutAnimation skips the animation here because the list is empty.
        setAdapter();

        mLayoutSnap.setVisibility(View.GONE);
        mLoadingView.setVisibility(View.VISIBLE);

        Ion.with(getContext())
                .load("https://" + APIHelper.with(getContext()).getWebsiteUrl() + "/api/web/getHeadlinesImages/getAll")
                .setHeader("Authorization", "Bearer " + UserHelper.with(getContext()).getToken())
                .asString()
                .setCallback((e, res) -> {
                    // Both indicators are turned off before the result is checked, so neither
                    // stays on after an error.
                    mLoadingView.setVisibility(View.GONE);
                    mSwipeRefresh.setRefreshing(false);

                    if (e == null) {
                        try {
                            JSONArray array = new JSONArray(res);
                            // Cleared again so that overlapping loads do not stack up. If a
                            // pull-down happens during the first load, the last response to arrive
                            // replaces the rows instead of adding to them.
                            mObjects.clear();
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject obj = array.getJSONObject(i);
                                mObjects.add(getNewsObject(obj));
                            }

                            setAdapter();

                        } catch (JSONException ex) {
                            // A malformed body, or an entry missing id or imageUrl, ends up here.
                            // setAdapter is skipped and the error layout is shown.
                            ex.printStackTrace();
                            mLayoutSnap.setVisibility(View.VISIBLE);
                        }
                    } else {
                        mLayoutSnap.setVisibility(View.VISIBLE);
                    }
                });
    }

    private void setAdapter() {
        NewsAdapter adapter = new NewsAdapter(mObjects);
        mListNews.setAdapter(adapter);
        runLayoutAnimation();
        adapter.setOnItemClickListener(object -> {
            // Items whose url was absent or JSON null hold an empty string, so tapping them does
            // nothing.
            if(object.getUrl() != null && !object.getUrl().isEmpty()) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(object.getUrl()));
                getContext().startActivity(browserIntent);
            }
        });
    }

    private NewsObject getNewsObject(JSONObject obj) throws JSONException {
        NewsObject newsObject = new NewsObject();
        newsObject.setId(obj.getInt("id"));
        newsObject.setImageUrl(obj.getString("imageUrl"));
        // id and imageUrl are required and throw JSONException when absent. isNull is true for
        // both a missing key and a JSON null, so either one stores "".
        newsObject.setUrl(obj.isNull("url") ? "" : obj.getString("url"));
        return newsObject;
    }

    public void runLayoutAnimation() {
        // Only runs for a non-empty list. It installs the slide-from-bottom controller, notifies
        // the adapter and schedules the animation, so the rows animate in on the next layout pass.
        if(mObjects.size() > 0) {
            final Context context = getContext();

            final LayoutAnimationController controller =
                    AnimationUtils.loadLayoutAnimation(context, R.anim.layout_slide_from_bottom);

            mListNews.setLayoutAnimation(controller);
            mListNews.getAdapter().notifyDataSetChanged();
            mListNews.scheduleLayoutAnimation();
        }
    }
}
