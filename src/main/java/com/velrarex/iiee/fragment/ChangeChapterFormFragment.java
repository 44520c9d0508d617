/*
 * Drives a form in which a signed-in member asks to move to another region and chapter. When the
 * view is built it fetches the region list, then the chapter list, then the member's own record,
 * each request started only from the previous one's success callback, so both cached lists are
 * filled before the member record is shown. The two pickers build dialog lists from those cached
 * lists, with the chapter picker limited to the chosen region, and the submit button checks that
 * three inputs are filled before posting the request. Replies carrying a "message" key, parse
 * failures and network errors all end in an error dialog on the host activity, which is cast to
 * Base.
 */
package com.velrarex.iiee.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.velrarex.iiee.R;
import com.velrarex.iiee.activity.Base;
import com.velrarex.iiee.helper.APIHelper;
import com.velrarex.iiee.helper.UserHelper;
import com.velrarex.iiee.model.ChapterObject;
import com.velrarex.iiee.model.RegionObject;
import com.velrarex.iiee.model.UserObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChangeChapterFormFragment extends Fragment {

    /**
     * Show the member's current region and chapter names, set by setDetails from the member
     * record.
     */
    private EditText mInputRegion;
    private EditText mInputChapter;
    /**
     * Target chapter and region are picked from dialogs rather than typed; their text is mapped
     * back to ids by name in getToChapterId and getToRegionId.
     */
    private TextView mInputChangeChapterTo;
    private TextView mInputRegionTo;
    private EditText mInputReason;

    /**
     * Shown with the list of missing profile fields when validateFields fails.
     */
    private LinearLayout mLayoutRequired;
    private TextView mTextRequried;

    /**
     * Stay null until the matching request succeeds, and the picker listeners return early while
     * null. mChapterObjects is only set after regions are parsed, so a non-null chapter list
     * implies a non-null region list.
     */
    private List<RegionObject> mRegionObjects;
    private List<ChapterObject> mChapterObjects;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_changechapter_requestform, container, false);

        // Views must be bound before getRegions and the listeners below, since its callbacks and
        // the listeners read these fields.
        initializeVariables(view);

        // loads regions, then chapters, then the member's details
        getRegions();

        // Lists every loaded region name; picking one fills the region-to field.
        mInputRegionTo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Regions are not loaded yet (request pending or failed), so the tap does nothing.
                if (mRegionObjects == null) return;
                // Kept final because the item-click callback maps the tapped position back to a
                // name through this list.
                final List<String> objects = new ArrayList<>();
                for (RegionObject object : mRegionObjects) {
                    objects.add(object.getRegionName());
                }

                ArrayAdapter<String> adapter = new ArrayAdapter<>(view.getContext(), android.R.layout.simple_list_item_1, objects);
                new AlertDialog.Builder(view.getContext())
                        .setTitle("Change Region To")
                        .setAdapter(adapter, new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mInputRegionTo.setText(objects.get(which));
                                // A new region invalidates the chosen chapter, which was filtered
                                // by the old region, so it is cleared.
                                mInputChangeChapterTo.setText("");
                            }
                        }).create().show();
            }
        });

        // Opens a dialog of the chapter names that belong to the region currently named in the
        // region-to field.
        mInputChangeChapterTo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mChapterObjects == null) return;
                final List<String> objects = new ArrayList<>();

                // mRegionObjects is non-null here because chapters load only after regions; the
                // result is empty while the region-to field is blank.
                String regionId = getToRegionId();
                // no region chosen yet
                if (regionId.isEmpty()) {
                    mInputRegionTo.setError("This field is required!");
                    return;
                }
                for (ChapterObject object : mChapterObjects) {
                    // regionId came from String.valueOf of an int, so parseInt cannot fail; e.g.
                    // region id 3 keeps only chapters whose regionId is 3. If no chapter matches,
                    // the dialog opens with an empty list.
                    if (object.getRegionId() == Integer.parseInt(regionId)) {
                        objects.add(object.getChapterName());
                    }
                }

                ArrayAdapter<String> adapter = new ArrayAdapter<>(view.getContext(), android.R.layout.simple_list_item_1, objects);
                new AlertDialog.Builder(view.getContext())
                        .setTitle("Change To")
                        .setAdapter(adapter, new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mInputChangeChapterTo.setText(objects.get(which));
                            }
                        }).create().show();
            }
        });

        view.findViewById(R.id.btn_changechapter_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks only that each field has text, in the order region, chapter, reason; each
                // tap marks only the first empty field.
                if (mInputRegionTo.getText().length() == 0)
                    mInputRegionTo.setError("This field is required!");
                else if (mInputChangeChapterTo.getText().length() == 0)
                    mInputChangeChapterTo.setError("This field is required!");
                else if (mInputReason.getText().length() == 0)
                    mInputReason.setError("This field is required!");
                else
                    submit();
            }
        });

        return view;
    }

    private void initializeVariables(View view) {
        mInputRegion = view.findViewById(R.id.input_regionname);
        mInputChapter = view.findViewById(R.id.input_chaptername);
        mInputChangeChapterTo = view.findViewById(R.id.input_changechapterto);
        mInputRegionTo = view.findViewById(R.id.input_changeregionto);
        mInputReason = view.findViewById(R.id.input_reason);

        mLayoutRequired = view.findViewById(R.id.layout_required);
        mTextRequried = view.findViewById(R.id.text_required_fields);
    }

    /**
     * Shows the loading dialog that stays up across the three chained requests; only the
     * getDetails callback dismisses it.
     */
    private void getRegions() {
        ((Base) getActivity()).showLoadingDialog();
        Ion.with(getContext())
                .load("https://" + APIHelper.with(getContext()).getMembershipUrl() + "/api/regions")
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        // The fragment was detached while the request ran, so no view or activity
                        // is touched.
                        if (getActivity() == null) return;
                        if (e == null) {
                            try {
                                // A fresh list on each call, so a repeat load replaces rather than
                                // appends. If parsing fails partway, the list stays non-null with
                                // only the entries read so far.
                                mRegionObjects = new ArrayList<>();
                                JSONArray jsonArray = new JSONArray(result);
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject jObject = jsonArray.getJSONObject(i);
                                    mRegionObjects.add(getRegionObject(jObject));
                                }

                                // Chapters are fetched only after regions parse, which keeps the
                                // ordering the pickers rely on.
                                getChapters();
                            } catch (JSONException je) {
                                je.printStackTrace();
                                ((Base) getActivity()).showDialog("Ooops!", "An error occurred. Please try again!\n" + je.toString());
                            }
                        } else {
                            ((Base) getActivity()).showDialog("Ooops!", "An error occurred. Please try again!\n" + e.toString());
                        }
                    }
                });
    }

    /**
     * Opens no dialog of its own; the one shown in getRegions is still up.
     */
    private void getChapters() {
        Ion.with(getContext())
                .load("https://" + APIHelper.with(getContext()).getMembershipUrl() + "/api/chapters")
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        if (getActivity() == null) return;
                        if (e == null) {
                            try {
                                mChapterObjects = new ArrayList<>();
                                JSONArray jsonArray = new JSONArray(result);
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject jObject = jsonArray.getJSONObject(i);
                                    mChapterObjects.add(getChapterObject(jObject));
                                }

                                // The member record is fetched last, and its callback closes the
                                // loading dialog.
                                getDetails();
                            } catch (JSONException je) {
                                je.printStackTrace();
                                ((Base) getActivity()).showDialog("Ooops!", "An error occurred. Please try again!\n" + je.toString());
                            }
                        } else {
                            ((Base) getActivity()).showDialog("Ooops!", "An error occurred. Please try again!\n" + e.toString());
                        }
                    }
                });
    }

    /**
     * Fetches the signed-in member's record using the stored bearer token.
     */
    public void getDetails() {
        Ion.with(this)
                .load("https://" + APIHelper.with(getContext()).getMembershipUrl() + "/api/members")
                .setHeader("Authorization", "Bearer " + UserHelper.with(getContext()).getToken())
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        // Returns early if detached; otherwise the loading dialog opened in
                        // getRegions is dismissed here, ending the chain, before any result or
                        // error dialog.
                        if (getActivity() == null) return;
                        ((Base) getActivity()).dismissDialog();
                        if (e == null) {
                            try {
                                JSONObject jObject = new JSONObject(result);
                                // A "message" key is treated as a server error and its text is
                                // shown.
                                if (jObject.has("message")) {
                                    ((Base) (getActivity())).showDialog("Ooops!", jObject.getString("message"));
                                } else {
                                    setDetails(jObject);
                                    // Stores the record so submit can read the member's current
                                    // region and chapter ids. It runs after setDetails, so a
                                    // JSONException there (e.g. no "chapterName" key) skips
                                    // storing.
                                    UserHelper.with(getContext()).setUser(jObject);
                                }
                            } catch (JSONException je) {
                                je.printStackTrace();
                                ((Base) getActivity()).showDialog("Ooops!", "An error occurred. Please try again!\n" + je.toString());
                            }
                        } else {
                            ((Base) getActivity()).showDialog("Ooops!", "An error occurred. Please try again!\n" + e.toString());
                        }
                    }
                });

    }

    /**
     * Requires "id" and "regionName"; a missing key throws JSONException, which aborts the whole
     * region parse in getRegions and with it the rest of the chain.
     */
    private RegionObject getRegionObject(JSONObject data) throws JSONException {
        RegionObject object = new RegionObject();
        object.setId(data.getInt("id"));
        object.setRegionName(data.getString("regionName"));
        return object;
    }

    /**
     * Requires all four keys; regionId links the chapter to a region for the picker filter.
     */
    private ChapterObject getChapterObject(JSONObject data) throws JSONException {
        ChapterObject object = new ChapterObject();
        object.setId(data.getInt("id"));
        object.setRegionId(data.getInt("regionId"));
        object.setChapterNumber(data.getString("chapterNumber"));
        object.setChapterName(data.getString("chapterName"));
        return object;
    }

    /**
     * Each check counts a missing key or JSON null as absent, and getString turns numbers into
     * text, so an id of 0 counts as present while an empty string does not. Every failed check
     * appends one line, so all gaps are listed, not just the first.
     */
    private boolean validateFields(JSONObject data) throws JSONException {
        boolean isValid = true;
        String message = "";

        if (data.isNull("licenseTypeId") || data.getString("licenseTypeId").isEmpty()) {
            message += "{fa-arrow-circle-right} License Type is required\n";
            isValid = false;
        }

        if (data.isNull("licenseNumber") || data.getString("licenseNumber").isEmpty()) {
            message += "{fa-arrow-circle-right} License Number is required\n";
            isValid = false;
        }

        if (data.isNull("membershipTypeId") || data.getString("membershipTypeId").isEmpty()) {
            message += "{fa-arrow-circle-right} Membership Type is required\n";
            isValid = false;
        }

        if (data.isNull("membershipNumber") || data.getString("membershipNumber").isEmpty()) {
            message += "{fa-arrow-circle-right} Please contact IIEE for Membership Number\n";
            isValid = false;
        }

        if (data.isNull("regionId") || data.getString("regionId").isEmpty()) {
            message += "{fa-arrow-circle-right} chapterId\n";
            isValid = false;
        }

        if (data.isNull("chapterId") || data.getString("chapterId").isEmpty()) {
            message += "{fa-arrow-circle-right} Chapter is required\n";
            isValid = false;
        }

        if (data.isNull("barangay") || data.getString("barangay").isEmpty()) {
            message += "{fa-arrow-circle-right} Barangay is required\n";
            isValid = false;
        }

        if (data.isNull("city") || data.getString("city").isEmpty()) {
            message += "{fa-arrow-circle-right} City is required\n";
            isValid = false;
        }

        if (data.isNull("province") || data.getString("province").isEmpty()) {
            message += "{fa-arrow-circle-right} province is required\n";
            isValid = false;
        }

        if (data.isNull("countryCode") || data.getString("countryCode").isEmpty()) {
            message += "{fa-arrow-circle-right} Country is required\n";
            isValid = false;
        }

        // Drops the trailing newline; e.g. if only city and province are absent, the text ends
        // with the province line and no blank line follows.
        if (message.length() > 0)
            message = message.substring(0, message.length() - 1);

        // The text view is written only on failure; on success it keeps whatever it held.
        if (!isValid)
            mTextRequried.setText(message);

        return isValid;
    }

    private void setDetails(JSONObject data) throws JSONException {
        // An incomplete profile disables the chapter picker and reason input, but the current
        // chapter and region are still shown below.
        if (!validateFields(data)) {
            mLayoutRequired.setVisibility(View.VISIBLE);
            mInputReason.setEnabled(false);
            mInputChangeChapterTo.setEnabled(false);
        }

        // getString throws if either key is absent, which the getDetails callback reports as an
        // error.
        mInputChapter.setText(data.getString("chapterName"));
        mInputRegion.setText(data.getString("regionName"));
    }

    /**
     * Returns the id of the first region whose name equals the region-to text, as a string, or ""
     * when nothing matches, e.g. while the field is blank.
     */
    private String getToRegionId() {
        String regionName = mInputRegionTo.getText().toString();
        for (RegionObject object : mRegionObjects) {
            if (object.getRegionName().equals(regionName)) {
                return String.valueOf(object.getId());
            }
        }

        return "";
    }

    /**
     * Matches by chapter name across the whole chapter list, not only the chosen region, and
     * returns the first hit's id or "".
     */
    private String getToChapterId() {
        String chapterName = mInputChangeChapterTo.getText().toString();
        for (ChapterObject object : mChapterObjects) {
            if (object.getChapterName().equals(chapterName)) {
                return String.valueOf(object.getId());
            }
        }
        return "";
    }

    /**
     * Sends the move request as form body parameters under the same loading dialog pattern as the
     * loads.
     */
    private void submit() {
        ((Base) getActivity()).showLoadingDialog();
        // The record stored by getDetails supplies the from-ids, while the to-ids are looked up
        // from the picker texts when the request is built.
        UserObject user = UserHelper.with(getContext()).getUser();
        Ion.with(getContext())
                .load("POST", "https://" + APIHelper.with(getContext()).getMembershipUrl() + "/api/change-chapter-request")
                .setHeader("Authorization", "Bearer " + UserHelper.with(getContext()).getToken())
                .setBodyParameter("fromRegionId", user.getRegionId())
                .setBodyParameter("fromChapterId", user.getChapterId())
                .setBodyParameter("toRegionId", getToRegionId())
                .setBodyParameter("toChapterId", getToChapterId())
                .setBodyParameter("reason", mInputReason.getText().toString())
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        if (getActivity() == null) return;
                        ((Base) getActivity()).dismissDialog();
                        if (e == null) {
                            try {
                                JSONObject jObject = new JSONObject(result);
                                // As in getDetails, a "message" key means the server refused; any
                                // other object is taken as acceptance.
                                if (jObject.has("message")) {
                                    ((Base) (getActivity())).showDialog("Ooops!", jObject.getString("message"));
                                } else {
                                    ((Base) (getActivity())).showDialog("Request Sent!", "Your request to change chapter has been sent successfully!");
                                }
                            } catch (JSONException je) {
                                je.printStackTrace();
                                ((Base) getActivity()).showDialog("Ooops!", "An error occurred. Please try again\n" + je.toString());
                            }
                        } else {
                            ((Base) (getActivity())).showDialog("Ooops!", "An error occurred. Please try again\n" + e.toString());
                        }
                    }
                });
    }
}
