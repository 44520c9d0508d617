/*
 * Shows the signed-in member's change-chapter requests as a scrolling list, fetched from the
 * membership API ten rows at a time with the user's bearer token. getHistory loads the first page
 * and rebuilds the adapter; it runs when the view is created and on every swipe-to-refresh.
 * Scrolling near the end calls loadMore, which requests the next page starting at the current list
 * size and appends it. Both paths fill the single mObjects list, which the adapter reads directly,
 * and mTotalCount from the first page's pagination limits how far paging goes.
 */
package com.velrarex.iiee.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.velrarex.iiee.R;
import com.velrarex.iiee.helper.APIHelper;
import com.velrarex.iiee.helper.UserHelper;
import com.velrarex.iiee.helper.listener.LoadMoreRecyclerViewListener;
import com.velrarex.iiee.model.ChangeChapterObject;
import com.velrarex.iiee.util.TextUtils;
import com.github.ybq.android.spinkit.SpinKitView;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChangeChapterHistoryFragment extends Fragment {

    /**
     * Small loading label, shown only while a follow-up page from loadMore is in flight.
     */
    private TextView mLabelLoading;
    private RecyclerView mListTransactions;
    private EditText mInputSearch;
    private SpinKitView mLoadingView;
    private SwipeRefreshLayout mSwipeRefresh;
    /**
     * Kept as a field so getHistory can reset paging on reload and loadMore can reset it after a
     * failed page, which lets the next scroll try again.
     */
    private LoadMoreRecyclerViewListener mScrollListener;
    /**
     * Shown when the first-page request or its parsing fails, and hidden again at the start of
     * each getHistory.
     */
    private LinearLayout mLayoutSnap;

    /**
     * The one list shared with every Adapter that setAdapter builds; its size also serves as the
     * offset of the next page.
     */
    public List<ChangeChapterObject> mObjects = new ArrayList<>();
    /**
     * Row count reported by the server; it stays 0 until a first page parses, and paging stops
     * once mObjects reaches it.
     */
    private int mTotalCount = 0;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_changechapter_history, container, false);
        initializeVariables(view);
        getHistory();
        return view;
    }

    private void initializeVariables (View view) {
        mLabelLoading = (TextView) view.findViewById(R.id.lbl_loading);
        mListTransactions = (RecyclerView) view.findViewById(R.id.list_events);
        mInputSearch = (EditText) view.findViewById(R.id.input_search);
        mLoadingView = (SpinKitView) view.findViewById(R.id.loading_view);
        mSwipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh);
        mLayoutSnap = (LinearLayout) view.findViewById(R.id.snap);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        mListTransactions.setLayoutManager(layoutManager);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getContext(), layoutManager.getOrientation());
        mListTransactions.addItemDecoration(dividerItemDecoration);
        // Example with rowCount 25: the first page gives 10 rows, then scrolling requests offset
        // 10, then offset 20, which brings the size to 25 and ends further requests.
        mListTransactions.addOnScrollListener(mScrollListener = new LoadMoreRecyclerViewListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                // While the first page is still loading, size and total are both 0, so no extra
                // page is fetched.
                if (mObjects.size() != mTotalCount) {
                    loadMore(mObjects.size());
                }
            }
        });

        mSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getHistory();
            }
        });
    }

    /**
     * Resetting the scroll state and clearing the list before the request empties the view at once
     * and lets the listener count pages from the start again.
     */
    private void getHistory () {
        mScrollListener.resetState();
        mObjects.clear();
        // A fresh adapter over the now-empty list replaces whatever rows the previous load left on
        // screen.
        setAdapter();

        mLayoutSnap.setVisibility(View.GONE);
        mLoadingView.setVisibility(View.VISIBLE);
        Ion.with(getContext())
                .load("https://"+APIHelper.with(getContext()).getMembershipUrl()+"/api/change-chapter-request?offset=0&limit=10")
                .setHeader("Authorization", "Bearer "+ UserHelper.with(getContext()).getToken())
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        // The spinner and the refresh indicator stop on every outcome, success or
                        // failure.
                        mLoadingView.setVisibility(View.GONE);
                        mSwipeRefresh.setRefreshing(false);
                        if (e == null) {
                            try {
                                JSONObject object = new JSONObject(result);
                                // getJSONArray and getJSONObject throw when "requests" or
                                // "pagination" is absent, which sends control to the catch block
                                // and shows the snap layout.
                                JSONArray transactions = object.getJSONArray("requests");
                                for (int i = 0; i < transactions.length(); i++) {
                                    JSONObject transaction = transactions.getJSONObject(i);
                                    mObjects.add(getObject(transaction));
                                }

                                JSONObject pagination = object.getJSONObject("pagination");
                                mTotalCount = pagination.getInt("rowCount");
                                // Rebinding after the loop shows all the parsed rows at once.
                                setAdapter();
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                                mLayoutSnap.setVisibility(View.VISIBLE);
                            }
                        } else {
                            // A network error leaves the list empty and shows the snap layout
                            // instead.
                            mLayoutSnap.setVisibility(View.VISIBLE);
                        }
                    }
                });
    }

    /**
     * offset is the number of rows already held; the same value is checked again when the response
     * arrives.
     */
    private void loadMore (int offset) {
        mLabelLoading.setVisibility(View.VISIBLE);
        Ion.with(getContext())
                .load("https://"+APIHelper.with(getContext()).getMembershipUrl()+"/api/change-chapter-request?offset="+offset+"&limit=10")
                .setHeader("Authorization", "Bearer "+ UserHelper.with(getContext()).getToken())
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        // The label is hidden before the staleness check, so it does not stay
                        // visible when the response is discarded.
                        mLabelLoading.setVisibility(View.GONE);
                        if (offset != mObjects.size()) return; // the list was reloaded meanwhile
                        if (e == null) {
                            try {
                                JSONObject object = new JSONObject(result);
                                JSONArray transactions = object.getJSONArray("requests");
                                for (int i = 0; i < transactions.length(); i++) {
                                    JSONObject transaction = transactions.getJSONObject(i);
                                    mObjects.add(getObject(transaction));
                                }

                                // The adapter already holds this same list, so notifying it is
                                // enough for the new rows to appear.
                                mListTransactions.getAdapter().notifyDataSetChanged();
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                                // Clearing the listener's state lets a later scroll ask for this
                                // page again.
                                mScrollListener.resetState();
                            }
                        } else {
                            mScrollListener.resetState();
                        }
                    }
                });
    }

    /**
     * Each call installs a new Adapter over the same mObjects list rather than notifying the
     * existing one.
     */
    private void setAdapter () {
        Adapter adapter = new Adapter(mObjects);
        mListTransactions.setAdapter(adapter);
    }

    /**
     * Binds each ChangeChapterObject to a row of the item layout; it reads the list passed in, not
     * a copy, so it sees rows added later.
     */
    private class Adapter extends RecyclerView.Adapter<Adapter.ViewHolder> {

        private List<ChangeChapterObject> mObjects;
        Adapter(List<ChangeChapterObject> objects) {
            mObjects = objects;
        }

        @NonNull
        @Override
        public Adapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new Adapter.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_changechapter_history, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            ChangeChapterObject object = mObjects.get(position);
            holder.textFrom.setText("FROM: "+object.getFromChapterName());
            holder.textTo.setText("TO: "+object.getToChapterName());
            // Dates arrive as "yyyy-MM-dd HH:mm:ss" and are shown in 12-hour form, so a time of
            // 14:05:00 shows as 02:05 PM.
            Date date = TextUtils.convertStringToDate(object.getDateCreated(), "yyyy-MM-dd HH:mm:ss");
            holder.textDate.setText("Date: "+TextUtils.convertDateToString(date, "MMM dd yyyy hh:mm a"));
            holder.textStatus.setText(object.getStatusType());

            holder.textReason.setText(object.getReason());
            holder.textRemarks.setText(object.getRemarks());

            holder.textValidatedBy.setText(object.getValidatedBy());
            // An empty validation date leaves the field blank; setting "" explicitly also clears
            // text left over from a recycled row.
            if (!object.getDateValidated().isEmpty()) {
                Date dateValidated = TextUtils.convertStringToDate(object.getDateValidated(), "yyyy-MM-dd HH:mm:ss");
                holder.textDateValidated.setText(TextUtils.convertDateToString(dateValidated, "MMM dd yyyy hh:mm a"));
            } else {
                holder.textDateValidated.setText("");
            }
        }

        @Override
        public int getItemCount() {
            return mObjects.size();
        }

        /**
         * Looks up the eight text views of a row once, so binding does not search the layout
         * again.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            private TextView textFrom, textTo, textDate, textStatus, textReason, textRemarks, textDateValidated, textValidatedBy;

            ViewHolder(View itemView) {
                super(itemView);
                textFrom = (TextView) itemView.findViewById(R.id.text_from);
                textTo = (TextView) itemView.findViewById(R.id.text_to);
                textDate = (TextView) itemView.findViewById(R.id.text_date);
                textStatus = (TextView) itemView.findViewById(R.id.text_status);
                textReason = (TextView) itemView.findViewById(R.id.text_reason);
                textRemarks = (TextView) itemView.findViewById(R.id.text_remarks);
                textDateValidated = (TextView) itemView.findViewById(R.id.text_datevalidated);
                textValidatedBy = (TextView) itemView.findViewById(R.id.text_validatedby);
            }
        }
    }

    /**
     * Every key is required: a missing key or a value of the wrong type throws JSONException, and
     * the caller then abandons the rest of that page.
     */
    private ChangeChapterObject getObject (JSONObject json) throws JSONException {
        ChangeChapterObject object = new ChangeChapterObject();
        object.setId(json.getInt("id"));
        object.setFromChapterId(json.getString("fromChapterId"));
        object.setFromChapterName(json.getString("fromChapterName"));
        object.setFromRegionId(json.getString("fromRegionId"));
        object.setDateCreated(json.getString("dateCreated"));
        object.setDateUpdated(json.getString("dateUpdated"));
        object.setDateValidated(json.getString("dateValidated"));
        object.setReason(json.getString("reason"));
        object.setRemarks(json.getString("remarks"));
        object.setStatus(json.getInt("status"));
        object.setStatusType(json.getString("statusType"));
        object.setToChapterId(json.getString("toChapterId"));
        object.setToChapterName(json.getString("toChapterName"));
        object.setToRegionId(json.getString("toRegionId"));
        object.setValidatedBy(json.getString("validatedBy"));
        return object;
    }
}
