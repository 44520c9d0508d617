/*
 * Shows a paged, scrollable list of e-card requests fetched from the membership API, with each
 * request carrying the token stored by UserHelper as a bearer header. Creating the view wires up
 * the list, the scroll listener and pull-to-refresh, then starts the first load. getHistory
 * fetches offset 0 and rebuilds the list, while loadMore appends later pages of ten when the
 * scroll listener asks and the server's row count has not been reached. Both turn each JSON entry
 * into an EcardRequestObject through getObject. They fill the fragment's mObjects list, which is
 * the same list the adapter reads.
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

public class ECardRequestHistoryFragment extends Fragment {

    private TextView mLabelLoading;
    private RecyclerView mListTransactions;
    private EditText mInputSearch;
    private SpinKitView mLoadingView;
    private SwipeRefreshLayout mSwipeRefresh;
    private LoadMoreRecyclerViewListener mScrollListener;
    private LinearLayout mLayoutSnap;

    /**
     * Holds every request loaded so far, in server order. Each Adapter built by setAdapter reads
     * this same list instance, so adding to it and then notifying is enough to show new rows.
     */
    public List<EcardRequestObject> mObjects = new ArrayList<>();
    /**
     * Server's total row count from the pagination object of the first page. It stays 0 until a
     * first load succeeds and is not updated by loadMore.
     */
    private int mTotalCount = 0;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ecardrequest_history, container, false);
        // Views and listeners must exist before getHistory runs, because it calls resetState on
        // mScrollListener and touches the list and loading views.
        initializeVariables(view);
        getHistory();
        return view;
    }

    private void initializeVariables(View view) {
        mLabelLoading = view.findViewById(R.id.lbl_loading);
        mListTransactions = view.findViewById(R.id.list_events);
        mInputSearch = view.findViewById(R.id.input_search);
        mLoadingView = view.findViewById(R.id.loading_view);
        mSwipeRefresh = view.findViewById(R.id.swipe_refresh);
        mLayoutSnap = view.findViewById(R.id.snap);

        // Vertical, non-reversed layout. The same manager is handed to the scroll listener so it
        // tracks position in this list.
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);

        mListTransactions.setLayoutManager(mLayoutManager);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getContext(), mLayoutManager.getOrientation());
        mListTransactions.addItemDecoration(dividerItemDecoration);

        mListTransactions.addOnScrollListener(mScrollListener = new LoadMoreRecyclerViewListener(mLayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                // Paging stops once the loaded count reaches the server total. With rowCount 23,
                // loads run at offsets 10 and 20; after that page 23 equals mTotalCount, so no
                // further request is made. The offset is the current list size, not the page
                // argument.
                if(mObjects.size() != mTotalCount) {
                    loadMore(mObjects.size());
                }
            }
        });

        // Pull-to-refresh reloads from offset 0 and discards loaded rows; the refresh spinner is
        // turned off in the request callback.
        mSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getHistory();
            }
        });
    }

    /**
     * Restarts the history from the first page of ten.
     */
    private void getHistory() {
        // Resets the scroll listener before clearing, so its paging state starts over with the
        // now-empty list.
        mScrollListener.resetState();
        mObjects.clear();
        // Attaches a fresh adapter over the emptied list so old rows vanish at once while the
        // request runs.
        setAdapter();
        // Hides the error panel, which the callback shows again on a network or parse failure.
        mLayoutSnap.setVisibility(View.GONE);

        mLoadingView.setVisibility(View.VISIBLE);

        Ion.with(getContext())
                .load("https://" + APIHelper.with(getContext()).getMembershipUrl() + "/api/ecard-request?offset=0&limit=10&description=Ecard%20Request")
                .setHeader("Authorization", "Bearer " + UserHelper.with(getContext()).getToken())
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        // Both indicators are cleared whatever the outcome, so a failed refresh
                        // does not leave a spinner running.
                        mLoadingView.setVisibility(View.GONE);
                        mSwipeRefresh.setRefreshing(false);
                        if(e == null) {
                            try {
                                Log.d("Debug", result);
                                JSONObject requestResponse = new JSONObject(result);
                                // A missing "requests" array or a bad entry throws JSONException,
                                // and entries parsed before the failure stay in mObjects.
                                JSONArray jsonArray = requestResponse.getJSONArray("requests");
                                for(int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                                    EcardRequestObject object = getObject(jsonObject);
                                    mObjects.add(object);
                                }
                                JSONObject paginationObject = requestResponse.getJSONObject("pagination");
                                // The total from "pagination.rowCount" drives the stop test in
                                // onLoadMore.
                                mTotalCount = paginationObject.getInt("rowCount");

                                // A new adapter is attached rather than notifying the old one;
                                // both read the same list.
                                setAdapter();
                            } catch (JSONException exception) {
                                exception.printStackTrace();
                                mLayoutSnap.setVisibility(View.VISIBLE);
                                Log.d("Debug", exception.toString());
                            }
                        } else {
                            mLayoutSnap.setVisibility(View.VISIBLE);
                            Log.d("Debug", e.toString());
                        }
                    }
                });
    }

    /**
     * Fetches the next ten requests starting at offset, which is the list size when the call is
     * made, and appends them.
     */
    private void loadMore(int offset) {
        mLabelLoading.setVisibility(View.VISIBLE);
        Ion.with(getContext())
                .load("https://" + APIHelper.with(getContext()).getMembershipUrl() + "/api/ecard-request?offset=" + offset + "&limit=10&description=Ecard%20Request")
                .setHeader("Authorization", "Bearer " + UserHelper.with(getContext()).getToken())
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        // The footer label is hidden even when the response is discarded below.
                        mLabelLoading.setVisibility(View.GONE);
                        if (offset != mObjects.size()) return; // the list was reloaded meanwhile
                        if(e == null) {
                            try {
                                Log.d("Debug", result);
                                JSONObject requestResponse = new JSONObject(result);
                                JSONArray jsonArray = requestResponse.getJSONArray("requests");
                                for(int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                                    EcardRequestObject object = getObject(jsonObject);
                                    mObjects.add(object);
                                }
                                // Appended rows are reported by a full data-set change, not a
                                // ranged insert.
                                mListTransactions.getAdapter().notifyDataSetChanged();
                            } catch (JSONException exception) {
                                exception.printStackTrace();
                                // On a parse or network failure the listener is reset, as
                                // getHistory also does, and nothing is appended. The error panel
                                // is not shown for later pages.
                                mScrollListener.resetState();
                                Log.d("Debug", exception.toString());
                            }
                        } else {
                            mScrollListener.resetState();
                            Log.d("Debug", e.toString());
                        }
                    }
                });
    }

    /**
     * Builds a new Adapter over mObjects on each call instead of reusing the current one.
     */
    private void setAdapter() {
        Adapter mAdapter = new Adapter(mObjects);
        mListTransactions.setAdapter(mAdapter);
    }

    /**
     * Maps one JSON entry to an EcardRequestObject. Every field is required: getInt or getString
     * throws JSONException if any key is missing, which aborts the surrounding page parse.
     * Non-string values are coerced to text by getString.
     */
    private EcardRequestObject getObject(JSONObject jsonObject) throws JSONException {
        EcardRequestObject object = new EcardRequestObject();

        object.setId(jsonObject.getInt("id"));
        object.setMemberNumber(jsonObject.getString("memberNumber"));
        object.setTransactionNumber(jsonObject.getString("transactionNumber"));
        object.setDeliveryOption(jsonObject.getString("deliveryOption"));
        object.setDeliveryRate(jsonObject.getString("deliveryRate"));
        object.setRenewalFee(jsonObject.getString("renewalFee"));
        object.setEcardFee(jsonObject.getString("ecardFee"));
        object.setDescription(jsonObject.getString("description"));
        object.setMailingAddress(jsonObject.getString("mailingAddress"));
        object.setStatus(jsonObject.getString("status"));
        object.setRemarks(jsonObject.getString("remarks"));
        object.setPrintedBy(jsonObject.getString("printedBy"));
        object.setReleasedBy(jsonObject.getString("releasedBy"));
        object.setDateCreated(jsonObject.getString("dateCreated"));
        object.setDateUpdated(jsonObject.getString("dateUpdated"));

        return object;
    }


    /**
     * Binds each EcardRequestObject to one row of item_ecardrequest_history. It keeps a reference
     * to the list it was given, so its item count follows that list's size.
     */
    private class Adapter extends RecyclerView.Adapter<Adapter.ViewHolder> {
        private List<EcardRequestObject> mObjects;

        Adapter(List<EcardRequestObject> objects) {
            mObjects = objects;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ecardrequest_history, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            // position falls within the shared list's size as of the last notification.
            EcardRequestObject object = mObjects.get(position);

            holder.textDeliveryOpts.setText("Delivery Opts: " + object.getDeliveryOption());
            holder.textTransactionNumber.setText("Trans #: " + object.getTransactionNumber());

            // dateCreated is parsed as 24-hour "yyyy-MM-dd HH:mm:ss" and shown in 12-hour form, so
            // a stored time of 14:05:00 appears as "02:05 PM" after the month, day and year.
            Date date = TextUtils.convertStringToDate(object.getDateCreated(), "yyyy-MM-dd HH:mm:ss");
            holder.textDate.setText(TextUtils.convertDateToString(date, "MMM dd yyyy hh:mm a"));

            // Amounts are shown as the server's strings prefixed with the peso sign, with no
            // number formatting.
            holder.textDeliveryFee.setText("₱ " + object.getDeliveryRate());
            holder.textRenewalFee.setText("₱ " + object.getEcardFee());

            holder.textRemarks.setText(object.getRemarks());
            holder.textAddress.setText(object.getMailingAddress());
        }

        @Override
        public int getItemCount() {
            return mObjects.size();
        }

        /**
         * Caches the row's text views once per inflated row, so binding does not search the view
         * tree again.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            private TextView textDeliveryOpts;
            private TextView textTransactionNumber;
            private TextView textDate;
            private TextView textDeliveryFee;
            private TextView textRenewalFee;
            private TextView textRemarks;
            private TextView textAddress;

            ViewHolder(View itemView) {
                super(itemView);
                this.textDeliveryOpts = itemView.findViewById(R.id.text_deliveryopts);
                this.textTransactionNumber = itemView.findViewById(R.id.text_transaction_number);
                this.textDate = itemView.findViewById(R.id.text_date);
                this.textDeliveryFee = itemView.findViewById(R.id.text_deliveryfee);
                this.textRenewalFee = itemView.findViewById(R.id.text_renewalfee);
                this.textRemarks = itemView.findViewById(R.id.text_remarks);
                this.textAddress = itemView.findViewById(R.id.text_address);
            }
        }
    }

}
