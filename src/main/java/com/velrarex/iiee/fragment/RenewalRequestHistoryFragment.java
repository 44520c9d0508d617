/*
 * Lists the member's past renewal requests ten at a time, with pull to refresh and load on scroll.
 * getHistory resets everything and fetches the first page along with the server's total row count;
 * the scroll listener then calls loadMore with the current list size as offset until the list
 * reaches that count. The mObjects list is shared by reference with the adapter, so later pages
 * are appended in place and the adapter is only told to refresh.
 */
package com.velrarex.iiee.fragment;

import android.os.Bundle;
import android.util.Log;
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
import com.velrarex.iiee.model.EcardRequestObject;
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

public class RenewalRequestHistoryFragment extends Fragment {

    private TextView mLabelLoading;
    private RecyclerView mListTransactions;
    private EditText mInputSearch;
    private SpinKitView mLoadingView;
    private LinearLayout mLayoutSnap;
    private SwipeRefreshLayout mSwipeRefresh;
    /**
     * Loaded requests in server order; the same instance is handed to each Adapter, so clearing or
     * appending here changes what the list shows.
     */
    public List<EcardRequestObject> mObjects = new ArrayList<>();
    private LoadMoreRecyclerViewListener mScrollListener;
    /**
     * Server-reported row count from the first page. While it is 0, before the first response,
     * size and count both read 0 and no further page is requested.
     */
    private int mTotalCount = 0;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater pInflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View inflated = pInflater.inflate(R.layout.fragment_renewalrequest_history, container, false);
        initializeVariables(inflated);
        getHistory();
        return inflated;
    }

    private void initializeVariables(View pInflated) {
        mLabelLoading = pInflated.findViewById(R.id.lbl_loading);
        mListTransactions = pInflated.findViewById(R.id.list_events);
        mInputSearch = pInflated.findViewById(R.id.input_search);
        mLoadingView = pInflated.findViewById(R.id.loading_view);
        mSwipeRefresh = pInflated.findViewById(R.id.swipe_refresh);
        mLayoutSnap = pInflated.findViewById(R.id.snap);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        mListTransactions.setLayoutManager(layoutManager);

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getContext(), layoutManager.getOrientation());
        mListTransactions.addItemDecoration(dividerItemDecoration);

        // Kept in a field so getHistory and loadMore failures can reset it.
        mListTransactions.addOnScrollListener(mScrollListener = new LoadMoreRecyclerViewListener(layoutManager) {
            @Override
            public void onLoadMore(int pCurrentPage, int pTotalItemCount, RecyclerView pView) {
                // For example, with rowCount 23, scrolling requests offset 10 and then 20; after
                // that third page the list holds 23 and loading stops.
                if (mObjects.size() != mTotalCount) {
                    loadMore(mObjects.size());
                }
            }
        });

        mSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh discards loaded pages and starts again from offset 0.
                getHistory();
            }
        });

    }

    /**
     * Rebuilds the list from offset 0. Clearing and installing an empty adapter first empties the
     * screen at once, and the error panel mLayoutSnap is hidden while the spinner shows. On
     * success the first page and rowCount are stored and a new adapter is set; on a request or
     * parse failure the error panel is shown.
     */
    private void getHistory() {
        // Reset before clearing so the scroll listener starts over along with the emptied list.
        mScrollListener.resetState();
        mObjects.clear();
        setAdapter();
        mLayoutSnap.setVisibility(View.GONE);
        mLoadingView.setVisibility(View.VISIBLE);
        Ion.with(getContext())
                .load("https://" + APIHelper.with(getContext()).getMembershipUrl() + "/api/ecard-request?offset=0&limit=10&description=Renewal%20Request")
                .setHeader("Authorization", "Bearer " + UserHelper.with(getContext()).getToken())
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        // Both indicators are hidden whatever the outcome, so a failed refresh
                        // also stops the swipe spinner.
                        mLoadingView.setVisibility(View.GONE);
                        mSwipeRefresh.setRefreshing(false);
                        if (e == null) {
                            try {
                                Log.d("Debug", result);
                                JSONObject o = new JSONObject(result);
                                JSONArray array = o.getJSONArray("requests");
                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject dataObj = array.getJSONObject(i);
                                    mObjects.add(getObject(dataObj));
                                }

                                // rowCount is the total across all pages and drives the guard in
                                // onLoadMore.
                                JSONObject paginationObj = o.getJSONObject("pagination");
                                mTotalCount = paginationObj.getInt("rowCount");

                                setAdapter();
                            } catch (JSONException ex) {
                                ex.printStackTrace();
                                mLayoutSnap.setVisibility(View.VISIBLE);
                                Log.d("Debug", ex.toString());
                            }
                        } else {
                            mLayoutSnap.setVisibility(View.VISIBLE);
                            Log.d("Debug",  e.toString());
                        }
                    }
                });
    }

    /**
     * Fetches the next ten rows starting at pIndex, which is the list size when the request was
     * made, and appends them.
     */
    private void loadMore(int pIndex) {
        mLabelLoading.setVisibility(View.VISIBLE);
        Ion.with(getContext())
                .load("https://" + APIHelper.with(getContext()).getMembershipUrl() + "/api/ecard-request?offset=" + pIndex + "&limit=10&description=Renewal%20Request")
                .setHeader("Authorization", "Bearer " + UserHelper.with(getContext()).getToken())
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        mLabelLoading.setVisibility(View.GONE);
                        // A refresh empties the list, so a page requested at offset 10 no longer
                        // lines up with a list of 0 items; the mismatch drops that response
                        // instead of appending it.
                        if (pIndex != mObjects.size()) return; // the list was reloaded meanwhile
                        if (e == null) {
                            try {
                                Log.d("Debug", result);
                                JSONObject o = new JSONObject(result);
                                JSONArray array = o.getJSONArray("requests");
                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject dataObj = array.getJSONObject(i);
                                    mObjects.add(getObject(dataObj));
                                }
                                // Appends go into the list the current adapter already holds, so
                                // notifying it is enough and no new adapter is needed.
                                mListTransactions.getAdapter().notifyDataSetChanged();
                            } catch (JSONException ex) {
                                ex.printStackTrace();
                                // On failure the listener's state is reset, as getHistory does, so
                                // a later scroll can trigger a load again.
                                mScrollListener.resetState();
                                Log.d("Debug", ex.toString());
                            }
                        } else {
                            mScrollListener.resetState();
                            Log.d("Debug", e.toString());
                        }
                    }
                });
    }

    /**
     * Each call makes a new adapter over the same mObjects instance.
     */
    private void setAdapter() {
        Adapter adapter = new Adapter(mObjects);
        mListTransactions.setAdapter(adapter);
    }

    /**
     * Maps one request entry; every listed key is required, and a missing one throws, ending the
     * parse of the current page.
     */
    private EcardRequestObject getObject(JSONObject pObj) throws JSONException {
        EcardRequestObject obj = new EcardRequestObject();
        obj.setId(pObj.getInt("id"));
        obj.setMemberNumber(pObj.getString("memberNumber"));
        obj.setTransactionNumber(pObj.getString("transactionNumber"));
        obj.setDeliveryOption(pObj.getString("deliveryOption"));
        obj.setDeliveryRate(pObj.getString("deliveryRate"));
        obj.setRenewalFee(pObj.getString("renewalFee"));
        obj.setDescription(pObj.getString("description"));
        obj.setMailingAddress(pObj.getString("mailingAddress"));
        obj.setStatus(pObj.getString("status"));
        obj.setRemarks(pObj.getString("remarks"));
        obj.setPrintedBy(pObj.getString("printedBy"));
        obj.setReleasedBy(pObj.getString("releasedBy"));
        obj.setDateCreated(pObj.getString("dateCreated"));
        obj.setDateUpdated(pObj.getString("dateUpdated"));
        return obj;
    }

    /**
     * Renders rows from the list it was given, which is the fragment's mObjects; its field shadows
     * the outer one but holds the same list.
     */
    private class Adapter extends RecyclerView.Adapter<Adapter.ViewHolder> {

        private List<EcardRequestObject> mObjects;

        Adapter(List<EcardRequestObject> mObjects) {
            this.mObjects = mObjects;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_renewalrequest_history, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder pHolder, int pPosition) {
            EcardRequestObject obj = mObjects.get(pPosition);
            pHolder.textDeliveryOpts.setText("Delivery Opts: " + obj.getDeliveryOption());
            pHolder.textTransactionNumber.setText("Trans #: " + obj.getTransactionNumber());
            // Reparses the server's 24-hour timestamp and reformats it with a month abbreviation
            // and a 12-hour clock with an AM/PM marker.
            Date date = TextUtils.convertStringToDate(obj.getDateCreated(), "yyyy-MM-dd HH:mm:ss");
            pHolder.textDate.setText(TextUtils.convertDateToString(date, "MMM dd yyyy hh:mm a"));
            pHolder.textDeliveryFee.setText("₱ " +obj.getDeliveryRate());
            pHolder.textRenewalFee.setText("₱ " +obj.getRenewalFee());
            pHolder.textRemarks.setText(obj.getRemarks());
            pHolder.textAddress.setText(obj.getMailingAddress());
        }

        @Override
        public int getItemCount() {
            return mObjects.size();
        }

        /**
         * Looks up the row's text views once per inflated row so binding reuses them.
         */
        class ViewHolder extends RecyclerView.ViewHolder {

            private TextView textDeliveryOpts;
            private TextView textTransactionNumber;
            private TextView textDate;
            private TextView textDeliveryFee;
            private TextView textRenewalFee;
            private TextView textRemarks;
            private TextView textAddress;

            ViewHolder(View pView) {
                super(pView);
                textDeliveryOpts = pView.findViewById(R.id.text_deliveryopts);
                textTransactionNumber = pView.findViewById(R.id.text_transaction_number);
                textDate = pView.findViewById(R.id.text_date);
                textDeliveryFee = pView.findViewById(R.id.text_deliveryfee);
                textRenewalFee = pView.findViewById(R.id.text_renewalfee);
                textRemarks = pView.findViewById(R.id.text_remarks);
                textAddress = pView.findViewById(R.id.text_address);
            }
        }
    }
}
