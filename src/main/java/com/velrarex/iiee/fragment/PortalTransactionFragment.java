/*
 * Transactions tab of the portal: loads the member's transactions from the membership API and
 * lists them in a RecyclerView. getTransactions runs on view creation and on each pull to refresh.
 * It empties the list, shows the spinner, and sends an authorized GET. The callback parses the
 * JSON array into mObjects and rebuilds the adapter. When the request or parsing fails, the list
 * is left empty and the snap layout is shown.
 */
package com.velrarex.iiee.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.velrarex.iiee.R;
import com.velrarex.iiee.adapter.PortalTransactionAdapter;
import com.velrarex.iiee.helper.APIHelper;
import com.velrarex.iiee.helper.UserHelper;
import com.velrarex.iiee.model.TransactionObject;
import com.github.ybq.android.spinkit.SpinKitView;
import com.koushikdutta.ion.Ion;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Portal's Transactions tab: the member's transactions, pull to refresh.
 */
public class PortalTransactionFragment extends Fragment {

    /**
     * The adapter is built on this same list, and every load clears and refills it.
     */
    public List<TransactionObject> mObjects = new ArrayList<>();
    private SpinKitView mLoadingView;
    private RecyclerView mListTransactions;
    private SwipeRefreshLayout mSwipeRefresh;
    private LinearLayout mLayoutSnap;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_portal_transaction, container, false);

        initializeVariables(v);
        // A new load starts each time the view is created, e.g. when returning from the back
        // stack.
        getTransactions();
        return v;
    }

    private void initializeVariables(View v) {
        mListTransactions = (RecyclerView) v.findViewById(R.id.list_transactions);
        mLoadingView = (SpinKitView) v.findViewById(R.id.loading_view);
        mSwipeRefresh = (SwipeRefreshLayout) v.findViewById(R.id.swipe_refresh);
        mLayoutSnap = (LinearLayout) v.findViewById(R.id.snap);

        final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        mListTransactions.setLayoutManager(layoutManager);

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getContext(),
                layoutManager.getOrientation());
        mListTransactions.addItemDecoration(dividerItemDecoration);

        // Pull to refresh reloads everything; the callback turns the refresh indicator off.
        mSwipeRefresh.setOnRefreshListener(() -> {
            getTransactions();
        });
    }

    private void getTransactions() {
        // Clearing and rebinding first shows an empty list while the request runs.
        mObjects.clear();
        setAdapter();

        mLayoutSnap.setVisibility(View.GONE);
        mLoadingView.setVisibility(View.VISIBLE);

        // The host comes from APIHelper and the token from UserHelper; both are read at request
        // time.
        Ion.with(getContext())
                .load("https://" + APIHelper.with(getContext()).getMembershipUrl() + "/api/transactions")
                .setHeader("Authorization", "Bearer " + UserHelper.with(getContext()).getToken())
                .asString()
                .setCallback((e, result) -> {
                    mLoadingView.setVisibility(View.GONE);
                    // Done for both success and failure, so the spinner and refresh indicator
                    // always stop.
                    mSwipeRefresh.setRefreshing(false);
                    if (e == null) {
                        try {
                            // The body must be a top-level JSON array; any other body throws
                            // JSONException and goes to the error branch.
                            final JSONArray array = new JSONArray(result);
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject jsonObject = array.getJSONObject(i);
                                mObjects.add(getTransactionObject(jsonObject));
                            }
                            setAdapter();
                        } catch (JSONException ev) {
                            ev.printStackTrace();
                            // A failure partway through may leave rows already added, so the list
                            // is cleared before the snap view is shown.
                            mObjects.clear();
                            setAdapter();
                            mLayoutSnap.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // A request error leaves the list empty, as cleared at the start of the
                        // load.
                        mLayoutSnap.setVisibility(View.VISIBLE);
                    }
                });
    }

    private void setAdapter() {
        // A new adapter each time rebinds the whole list instead of notifying the old one.
        final PortalTransactionAdapter adapter = new PortalTransactionAdapter(getContext(), mObjects);
        mListTransactions.setAdapter(adapter);
    }

    private TransactionObject getTransactionObject(JSONObject json) throws JSONException {
        final TransactionObject object = new TransactionObject();
        // transactionNumber, status and dateCreated are required; a missing one throws and fails
        // the whole load.
        object.setTransactionNumber(json.getString("transactionNumber"));
        // isNull is true for a missing key and for a JSON null, and both become "".
        object.setPaymentChannel(json.isNull("paymentChannel") ? "" : json.getString("paymentChannel"));
        object.setStatus(json.getString("status"));
        object.setDateCreated(json.getString("dateCreated"));
        object.setDateUpdated(json.isNull("dateUpdated") ? "" : json.getString("dateUpdated"));

        final List<TransactionObject.TransactionDetailsObject> details = new ArrayList<>();
        final JSONArray array = json.getJSONArray("details");
        for (int i = 0; i < array.length(); i++) {
            JSONObject detail = array.getJSONObject(i);
            TransactionObject.TransactionDetailsObject detailsObject = new TransactionObject.TransactionDetailsObject();
            // quantity must be a number; price is required, while discount and membershipFee
            // default to "".
            detailsObject.setQuantity(detail.getInt("quantity"));
            detailsObject.setPrice(detail.getString("price"));
            detailsObject.setDiscount(detail.isNull("discount") ? "" : detail.getString("discount"));
            detailsObject.setMembershipFee(detail.isNull("membershipFee") ? "" : detail.getString("membershipFee"));
            details.add(detailsObject);
        }
        object.setDetails(details);
        return object;
    }
}
