/*
 * Loads the event's exhibitors over HTTP from the /api/exhibitor endpoint, shows them in a
 * RecyclerView, and lets the user narrow them by search text, service category or favorites.
 * getExhibitors clears mObjects, fetches a JSON array, and turns each element into an
 * ExhibitorObject through getExhibitorObject. setAdapter then attaches a fresh adapter over the
 * shared mObjects list. Tapping an exhibitor opens ExhibitorInfo for a result; on OK,
 * onActivityResult maps each of its booth numbers to floor-plan coordinates through
 * getBoothLocation and asks the Main activity to pin them. The loading view also serves as the
 * in-flight flag that swipe-to-refresh checks.
 */
package com.velrarex.iiee.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.velrarex.iiee.R;
import com.velrarex.iiee.helper.APIHelper;
import com.velrarex.iiee.activity.ExhibitorInfo;
import com.velrarex.iiee.activity.Main;
import com.velrarex.iiee.adapter.MainExhibitorsAdapter;
import com.velrarex.iiee.model.ExhibitorObject;
import com.velrarex.iiee.util.Constants;
import com.github.ybq.android.spinkit.SpinKitView;
import com.koushikdutta.ion.Ion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainExhibitorsFragment extends Fragment {

    // Views
    private RecyclerView mListExhibitors;
    private EditText mInputSearch;
    /**
     * Visible only between the start of a request and its callback, so the refresh listener reads
     * it as a sign that a load is still running.
     */
    private SpinKitView mLoadingView;
    private SwipeRefreshLayout mSwipeRefresh;
    /**
     * Shown when the request fails or the response can't be parsed, and hidden again at the start
     * of every load.
     */
    private LinearLayout mLayoutSnap;

    // Objects
    public List<ExhibitorObject> mObjects = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_main_exhibitors, container, false);

        initializeVariables(v);

        // The filter button is also the anchor that the category popup drops down below.
        v.findViewById(R.id.btn_filter).setOnClickListener(view -> showFilterPopupDialog(view));

        mInputSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Each change re-filters the current adapter; setText("") in the refresh listener
                // lands here too, with an empty query.
                if (mListExhibitors.getAdapter() != null)
                    ((MainExhibitorsAdapter) mListExhibitors.getAdapter()).filter(charSequence.toString());
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        mSwipeRefresh.setOnRefreshListener(() -> {
            // Skips a new fetch while one is in flight. Clearing a non-empty search first also
            // resets the adapter's text filter through the watcher above.
            if (mLoadingView.getVisibility() != View.VISIBLE) {
                if (!mInputSearch.getText().toString().isEmpty())
                    mInputSearch.setText("");

                getExhibitors();
            }

            // The pull spinner is turned off straight away in every case, because progress is
            // shown by mLoadingView instead.
            mSwipeRefresh.setRefreshing(false);
        });

        setAdapter();

        // Get Exhibitors
        getExhibitors();

        return v;
    }

    private void initializeVariables(View v) {
        mListExhibitors = v.findViewById(R.id.list_exhibitors);
        mInputSearch = v.findViewById(R.id.input_search);
        mLoadingView = v.findViewById(R.id.loading_view);
        mSwipeRefresh = v.findViewById(R.id.swipe_refresh);
        mLayoutSnap = v.findViewById(R.id.snap);
    }

    /**
     * Empties the list and attaches an empty adapter before requesting, so a refresh never mixes
     * old and new rows. The host part of the URL comes from APIHelper's event URL, and all parsing
     * happens in the callback.
     */
    private void getExhibitors() {
        mObjects.clear();
        setAdapter();
        mLayoutSnap.setVisibility(View.GONE);
        mLoadingView.setVisibility(View.VISIBLE);

        Ion.with(getContext())
                .load("http://" + APIHelper.with(getContext()).getEventUrl() + "/api/exhibitor")
                .asString()
                .setCallback((e, result) -> {
                    // Loading ends whether the request succeeded or not.
                    mLoadingView.setVisibility(View.GONE);

                    if (e == null) {
                        try {
                            // The body must be a top-level JSON array; an object or malformed text
                            // goes to the catch below and shows mLayoutSnap.
                            JSONArray data = new JSONArray(result);

                            for (int i = 0; i < data.length(); i++) {
                                JSONObject item = data.getJSONObject(i);

                                // If any element lacks a required field, the throw stops the loop:
                                // elements parsed so far stay in mObjects, but the setAdapter
                                // below is skipped.
                                mObjects.add(getExhibitorObject(item));
                            }

                            // Rebuilding here is what plays the slide-in animation, since
                            // runLayoutAnimation only acts once mObjects is non-empty.
                            setAdapter();
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                            mLayoutSnap.setVisibility(View.VISIBLE);
                        }
                    } else
                        mLayoutSnap.setVisibility(View.VISIBLE);
                });
    }

    /**
     * Builds a new adapter over mObjects on every call, so a search, category or favorites filter
     * set on the previous adapter is dropped. A new vertical LinearLayoutManager and click
     * listener are installed each time as well.
     */
    private void setAdapter() {
        MainExhibitorsAdapter adapter = new MainExhibitorsAdapter(getContext(), mObjects);
        mListExhibitors.setAdapter(adapter);
        runLayoutAnimation();

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);

        mListExhibitors.setLayoutManager(layoutManager);

        adapter.setOnItemClickListener((view, object) -> {
            Intent intent = new Intent(getContext(), ExhibitorInfo.class);
            intent.putExtra("object", object);
            // Starting through the activity with this fragment and request code 1 routes the
            // result back to this fragment's onActivityResult.
            getActivity().startActivityFromFragment(this, intent, 1);
        });
    }

    /**
     * Does nothing for an empty list. Otherwise it sets the slide-from-bottom layout animation,
     * notifies the adapter, and schedules the animation to play on the next layout pass.
     */
    public void runLayoutAnimation() {
        if (mObjects.size() > 0) {
            final Context context = getContext();

            LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(context, R.anim.layout_slide_from_bottom);

            mListExhibitors.setLayoutAnimation(controller);
            mListExhibitors.getAdapter().notifyDataSetChanged();
            mListExhibitors.scheduleLayoutAnimation();
        }
    }

    /**
     * id, companyName, boothNumber, assignedAt and packageType are required: a missing one throws
     * JSONException and fails the whole load. A JSON null read with getString comes back as the
     * text "null", which the optional fields turn into "". logoUrl also rejects "", and email only
     * checks presence.
     */
    private ExhibitorObject getExhibitorObject(JSONObject item) throws JSONException {
        String uid = item.getString("id");

        ExhibitorObject object = new ExhibitorObject();

        object.setUid(uid);
        object.setName(item.getString("companyName"));
        object.setBoothNumber(item.getString("boothNumber"));
        object.setAssignedAt(item.getString("assignedAt"));
        object.setPackageType(item.getString("packageType"));

        object.setAddress(item.has("companyAddress") && !item.getString("companyAddress").equals("null") ? item.getString("companyAddress") : "");
        object.setDescription(item.has("description") && !item.getString("description").equals("null") ? item.getString("description") : "");
        object.setMobileNumber(item.has("mobileNumber") && !item.getString("mobileNumber").equals("null") ? item.getString("mobileNumber") : "");
        object.setTelNumber(item.has("telNumber") && !item.getString("telNumber").equals("null") ? item.getString("telNumber") : "");
        object.setFaxNumber(item.has("faxNumber") && !item.getString("faxNumber").equals("null") ? item.getString("faxNumber") : "");
        object.setServices(item.has("services") && !item.getString("services").equals("null") ? item.getString("services") : "");
        object.setWebsiteUrl(item.has("websiteUrl") && !item.getString("websiteUrl").equals("null") ? item.getString("websiteUrl") : "");
        object.setLogoUrl(item.has("logoUrl") && !item.getString("logoUrl").isEmpty() && !item.getString("logoUrl").equals("null") ? item.getString("logoUrl") : "");
        // optString gives "" when the key is absent, so this field needs no has check.
        object.setProductShotsLink(item.optString("productShotsLink"));

        String productShotsUrl = item.optString("productShotsUrl");
        // A missing key or the text "null" becomes "", which splits into a single empty piece that
        // the loop below discards.
        String[] arrProductShotsUrl = (!item.has("productShotsUrl") || productShotsUrl.equals("null") ? "" : productShotsUrl).split(",");
        StringBuilder builderUrl = new StringBuilder();

        // Trims each comma-separated URL and keeps only the non-empty ones, each followed by a
        // comma. For example, " a.jpg, ,b.jpg " splits into " a.jpg", " " and "b.jpg ", which
        // build "a.jpg,b.jpg,".
        for (String avUrl : arrProductShotsUrl) {
            avUrl = avUrl.trim();

            if (!avUrl.isEmpty())
                builderUrl.append(avUrl + ",");
        }

        // Drops the trailing comma, giving "a.jpg,b.jpg" for the example above, or "" when no URL
        // survived.
        productShotsUrl = builderUrl.toString().isEmpty() ? "" : builderUrl.toString().substring(0, builderUrl.toString().length() - 1);

        object.setProductShotsUrl(productShotsUrl);
        object.setEmail(item.has("email") ? item.getString("email") : "");

        return object;
    }

    /**
     * Offers the distinct services of all loaded exhibitors, sorted, with "All" at index 0; with
     * no exhibitors loaded the list is empty and even "All" is absent. Choosing a row applies that
     * category to the current adapter and closes the popup.
     */
    private void showFilterPopupDialog(View v) {
        LayoutInflater layoutInflater = LayoutInflater.from(v.getContext());
        View view_layout = layoutInflater.inflate(R.layout.popup_exhibitors_filter, null);

        ListView listCategory = view_layout.findViewById(R.id.list_category);

        // The set drops services shared by several exhibitors, so each category appears once.
        Set<String> resultSet = new HashSet<>();
        List<String> resultArrayList = new ArrayList<>();

        if (mObjects != null && mObjects.size() > 0) {
            for (ExhibitorObject exhibitorObject : mObjects) {
                for (String eachService : exhibitorObject.getServicesArray()) {
                    if (!resultSet.contains(eachService))
                        resultSet.add(eachService);
                }
            }

            resultArrayList.addAll(resultSet);

            // Sorting uses String natural order, which is case-sensitive, and runs before "All" is
            // inserted so that "All" stays first.
            Collections.sort(resultArrayList);
            resultArrayList.add(0, "All");
        }

        // The item listener below captures this array, so position i maps to the same label the
        // row shows.
        String[] arrCategory = resultArrayList.toArray(new String[0]);

        listCategory.setAdapter(new ArrayAdapter<>(v.getContext(), R.layout.item_filter, R.id.text_title, arrCategory));

        final PopupWindow popupWindow = new PopupWindow(v.getContext());
        popupWindow.setFocusable(true);
        popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setContentView(view_layout);
        popupWindow.showAsDropDown(v);

        // A tap that reaches the popup's root layout, rather than a list row, applies the
        // favorites filter instead.
        view_layout.setOnClickListener(view -> {
            if (mListExhibitors.getAdapter() != null)
                ((MainExhibitorsAdapter) mListExhibitors.getAdapter()).filterByFavorites();
            popupWindow.dismiss();
        });

        listCategory.setOnItemClickListener((adapterView, view, i, l) -> {
            if (mListExhibitors.getAdapter() != null)
                ((MainExhibitorsAdapter) mListExhibitors.getAdapter()).filterCategory(arrCategory[i]);
            popupWindow.dismiss();
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Acts only on the request code used by the item click listener and an OK result; the
        // returned intent carries the exhibitor under "object".
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            ExhibitorObject exhibitorObject = data.getParcelableExtra("object");
            List<String> arrBoothNumber = exhibitorObject.getBoothNumberArray();

            for (String boothNumber : arrBoothNumber) {
                // A booth not found on its floor, or a floor other than "1F" or "2F", yields
                // "0,0", so that pin lands at the map origin.
                String coordinates = getBoothLocation(exhibitorObject.getAssignedAt(), boothNumber); // Retrieve Coordinates via Booth

                // The first part goes to Main.pinMap as x and the second as y, with one pin per
                // booth number.
                String[] arrCoordinates = coordinates.split(",");

                ((Main) getActivity()).pinMap(exhibitorObject, arrCoordinates[0], arrCoordinates[1]);
            }
        }
    }

    /**
     * Scans the floor's booth array for boothNo and returns the values at the same index of the
     * matching X and Y arrays as "x,y". The three arrays are read in parallel, so they must stay
     * equal in length and order. The first match wins: if MAP_1F_BOOTH[3] equals the booth, the
     * result is MAP_1F_X[3] + "," + MAP_1F_Y[3].
     */
    private String getBoothLocation(String level, String boothNo) {
        switch (level) {
            case "1F": // Floor 1
                for (int i = 0; i < Constants.MAP_1F_BOOTH.length; i++)
                    if (Constants.MAP_1F_BOOTH[i].equals(boothNo))
                        return Constants.MAP_1F_X[i] + "," + Constants.MAP_1F_Y[i];
                break;
            case "2F": // Floor 2
                for (int i = 0; i < Constants.MAP_2F_BOOTH.length; i++)
                    if (Constants.MAP_2F_BOOTH[i].equals(boothNo))
                        return Constants.MAP_2F_X[i] + "," + Constants.MAP_2F_Y[i];
                break;
        }

        // Fallback for an unknown floor or an unmatched booth.
        return "0,0";
    }

}
