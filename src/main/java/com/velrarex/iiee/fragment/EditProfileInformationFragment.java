/*
 * Shows the signed-in user's profile in three editable sections: member details, employment and
 * membership. Each section has its own submit button that sends a PUT request with only the fields
 * whose trimmed input differs from the cached user. setData must run after onCreateView. It fills
 * the bound views and stores the ProfileUtils lookup lists that every name/id conversion and
 * picker dialog reads. Picker fields hold display names, which are turned back into ids or codes
 * by linear search when a request is built. After a request completes without exception, the host
 * activity reloads the details; otherwise an error dialog is shown.
 */
package com.velrarex.iiee.fragment;

import android.app.AlertDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.velrarex.iiee.R;
import com.velrarex.iiee.activity.Base;
import com.velrarex.iiee.activity.EditProfile;
import com.velrarex.iiee.adapter.EditProfileArrayUtilAdapter;
import com.velrarex.iiee.helper.APIHelper;
import com.velrarex.iiee.helper.UserHelper;
import com.velrarex.iiee.model.UserObject;
import com.velrarex.iiee.util.ProfileUtils;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The host activity must be castable to Base for the loading and error dialogs and to EditProfile
 * for the refresh after success. Any other host throws ClassCastException on the first submit.
 */
public class EditProfileInformationFragment extends Fragment {

    /**
     * Free-text inputs for the member section. They are bound once in initializeVariables and
     * filled by setData.
     */
    private EditText mInputFirstname, mInputMiddlename, mInputLastname, mInputSuffixName, mInputMobileNumber,
            mInputEmail, mInputHouseNumber, mInputStreetName, mInputBarangay, mInputCity, mInputProvince,
            mInputZipCode;

    /**
     * Read-only pickers that hold a display name rather than an id. At submit time the id is
     * recovered by matching the name, so if two entries share a name, the first one wins.
     */
    private TextView mInputNationality, mInputMaritalStatus, mInputCountry, mInputLicenseType;

    /**
     * License number input plus the free-text inputs diffed by getEmploymentParams.
     */
    private EditText mInputLicenseNumber, mInputCompanyName, mInputCompanyAddress, mInputPosition,
            mInputSpecialization, mInputCompanyTelNumber, mInputCompanyMobileNumber, mInputCompanyEmail,
            mInputWebsiteUrl;

    /**
     * Null until setData runs. Every lookup and picker dereferences it, so a lookup or picker tap
     * before setData throws NullPointerException.
     */
    private ProfileUtils mProfileUtil;

    /**
     * The fragment framework needs a public no-argument constructor to recreate the fragment.
     */
    public EditProfileInformationFragment() {
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View view = inflater.inflate(R.layout.fragment_editprofile_information, container, false);
        // Fields must be bound here before setData writes into them.
        initializeVariables(view);

        // The three buttons submit independent sections, so pressing one sends only that section's
        // changes and leaves edits in the other sections unsent.
        view.findViewById(R.id.btn_member_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitMemberInformation();
            }
        });

        view.findViewById(R.id.btn_employment_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitEmploymentInformation();
            }
        });

        view.findViewById(R.id.btn_membership_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitMembershipInformation();
            }
        });

        return view;
    }

    /**
     * Caches every view reference from the inflated layout. If an id is missing from the layout,
     * its field is null and setData fails on it.
     */
    private void initializeVariables(View view) {
        mInputFirstname = (EditText) view.findViewById(R.id.input_firstname);
        mInputMiddlename = (EditText) view.findViewById(R.id.input_middlename);
        mInputLastname = (EditText) view.findViewById(R.id.input_lastname);
        mInputSuffixName = (EditText) view.findViewById(R.id.input_suffix);
        mInputMobileNumber = (EditText) view.findViewById(R.id.input_mobilenumber);
        mInputEmail = (EditText) view.findViewById(R.id.input_email);
        mInputHouseNumber = (EditText) view.findViewById(R.id.input_housenumber);
        mInputStreetName = (EditText) view.findViewById(R.id.input_streetnumber);
        mInputBarangay = (EditText) view.findViewById(R.id.input_barangay);
        mInputCity = (EditText) view.findViewById(R.id.input_city);
        mInputProvince = (EditText) view.findViewById(R.id.input_province);
        mInputZipCode = (EditText) view.findViewById(R.id.input_zipcode);
        mInputNationality = (TextView) view.findViewById(R.id.input_nationality);
        mInputMaritalStatus = (TextView) view.findViewById(R.id.input_maritalstatus);
        mInputCountry = (TextView) view.findViewById(R.id.input_country);
        mInputLicenseType = (TextView) view.findViewById(R.id.input_licensetype);
        mInputLicenseNumber = (EditText) view.findViewById(R.id.input_licensenumber);
        mInputCompanyName = (EditText) view.findViewById(R.id.input_companyname);
        mInputCompanyAddress = (EditText) view.findViewById(R.id.input_companyaddress);
        mInputPosition = (EditText) view.findViewById(R.id.input_position);
        mInputSpecialization = (EditText) view.findViewById(R.id.input_specialization);
        mInputCompanyTelNumber = (EditText) view.findViewById(R.id.input_companytelnumber);
        mInputCompanyMobileNumber = (EditText) view.findViewById(R.id.input_companymobilenumber);
        mInputCompanyEmail = (EditText) view.findViewById(R.id.input_companyemail);
        mInputWebsiteUrl = (EditText) view.findViewById(R.id.input_website);
    }

    /**
     * Fills the form from the cached user and installs the picker dialogs. The stored ids are
     * strings, so Integer.parseInt throws NumberFormatException if one is null or non-numeric. An
     * id with no matching lookup entry shows as an empty field.
     */
    public void setData(final ProfileUtils profileUtils) {
        this.mProfileUtil = profileUtils;
        // The same cached user is read again at submit time as the baseline for change detection.
        UserObject user = UserHelper.with(getContext()).getUser();
        mInputFirstname.setText(user.getFirstName());
        mInputMiddlename.setText(user.getMiddleName());
        mInputLastname.setText(user.getLastName());
        mInputSuffixName.setText(user.getSuffixName());
        mInputMobileNumber.setText(user.getMobileNumber());
        mInputEmail.setText(user.getEmail());
        mInputHouseNumber.setText(user.getHouseNumber());
        mInputStreetName.setText(user.getStreetName());
        mInputBarangay.setText(user.getBarangay());
        mInputCity.setText(user.getCity());
        mInputProvince.setText(user.getProvince());
        mInputZipCode.setText(user.getZipCode());
        // Stored id, then display name. For example, if id "3" maps to a nationality named A, the
        // field shows A.
        mInputNationality.setText(getNationality(Integer.parseInt(user.getNationalityId())));
        // Each tap builds a fresh adapter and dialog from the current lookup list.
        mInputNationality.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                List<ProfileUtils.Builder.Nationality> list = mProfileUtil.getNationalities();
                EditProfileArrayUtilAdapter adapter = new EditProfileArrayUtilAdapter(getContext(), list,
                        EditProfileArrayUtilAdapter.Type.NATIONALITY);
                // The dialog is created with a null item listener because the adapter's own
                // callback handles the selection. The dialog is final so that callback can dismiss
                // it.
                final AlertDialog dialog = new AlertDialog.Builder(view.getContext())
                        .setTitle("Nationality")
                        .setAdapter(adapter, null).create();
                adapter.setOnItemClickListener(new EditProfileArrayUtilAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(int id, String name) {
                        // Only the name is kept; the id is dropped here and found again from the
                        // name in generateMemberParams.
                        mInputNationality.setText(name);
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        });
        // Same picker pattern as nationality, backed by the marital status list.
        mInputMaritalStatus.setText(getMaritalStatus(Integer.parseInt(user.getMaritalStatusId())));
        mInputMaritalStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                List<ProfileUtils.Builder.MaritalStatus> list = mProfileUtil.getMaritalStatus();
                EditProfileArrayUtilAdapter adapter = new EditProfileArrayUtilAdapter(getContext(), list,
                        EditProfileArrayUtilAdapter.Type.MARITAL_STATUS);
                final AlertDialog dialog = new AlertDialog.Builder(view.getContext())
                        .setTitle("Marital Status")
                        .setAdapter(adapter, null).create();
                adapter.setOnItemClickListener(new EditProfileArrayUtilAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(int id, String name) {
                        mInputMaritalStatus.setText(name);
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        });
        // Country is keyed by a string code instead of an integer id, so no parsing is needed.
        mInputCountry.setText(getCountry(user.getCountryCode()));
        mInputCountry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                List<ProfileUtils.Builder.Country> list = mProfileUtil.getCountries();
                EditProfileArrayUtilAdapter adapter = new EditProfileArrayUtilAdapter(getContext(), list,
                        EditProfileArrayUtilAdapter.Type.COUNTRY);
                final AlertDialog dialog = new AlertDialog.Builder(view.getContext())
                        .setTitle("Country")
                        .setAdapter(adapter, null).create();
                adapter.setOnItemClickListener(new EditProfileArrayUtilAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(int id, String name) {
                        mInputCountry.setText(name);
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        });
        // License type picker; its value drives both validation and the membership parameters.
        mInputLicenseType.setText(getLicenseType(Integer.parseInt(user.getLicenseId())));
        mInputLicenseType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                List<ProfileUtils.Builder.LicenseType> list = mProfileUtil.getLicenseTypes();
                EditProfileArrayUtilAdapter adapter = new EditProfileArrayUtilAdapter(getContext(), list,
                        EditProfileArrayUtilAdapter.Type.LICENSE_TYPE);
                final AlertDialog dialog = new AlertDialog.Builder(view.getContext())
                        .setTitle("License Type")
                        .setAdapter(adapter, null).create();
                adapter.setOnItemClickListener(new EditProfileArrayUtilAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(int id, String name) {
                        mInputLicenseType.setText(name);
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        });
        // Plain text fields, shown as stored.
        mInputLicenseNumber.setText(user.getLicenseNumber());
        mInputCompanyName.setText(user.getCompanyName());
        mInputCompanyAddress.setText(user.getCompanyAddress());
        mInputPosition.setText(user.getPosition());
        mInputSpecialization.setText(user.getSpecialization());
        mInputCompanyTelNumber.setText(user.getCompanyTelNumber());
        mInputCompanyMobileNumber.setText(user.getCompanyMobileNumber());
        mInputCompanyEmail.setText(user.getCompanyEmail());
        mInputWebsiteUrl.setText(user.getWebsiteUrl());

    }


    /**
     * Linear search by exact name that returns the first match's id, or -1 when nothing matches.
     * For example, a blank picker gives -1 unless some entry has an empty name.
     */
    private int getNationalityId(String name) {
        for (ProfileUtils.Builder.Nationality nationality : mProfileUtil.getNationalities()) {
            if (nationality.getName().equals(name))
                return nationality.getId();
        }

        return -1;
    }

    /**
     * Same search as getNationalityId over the marital status list; -1 when no name matches.
     */
    private int getMaritalStatusId(String name) {
        for (ProfileUtils.Builder.MaritalStatus status : mProfileUtil.getMaritalStatus()) {
            if (status.getName().equals(name))
                return status.getId();
        }

        return -1;
    }

    /**
     * Returns the code of the first country with this exact name, or an empty string when none
     * matches.
     */
    private String getCountryCode(String name) {
        for (ProfileUtils.Builder.Country country : mProfileUtil.getCountries()) {
            if (country.getName().equals(name))
                return country.getCode();
        }

        return "";
    }

    /**
     * Returns the license type id for a name, or -1. validateMembshipInformation compares the
     * result with 1.
     */
    private int getLicenseTypeId(String name) {
        for (ProfileUtils.Builder.LicenseType licenseType : mProfileUtil.getLicenseTypes()) {
            if (licenseType.getName().equals(name))
                return licenseType.getId();
        }

        return -1;
    }

    /**
     * Scans the same license type list as getLicenseTypeId but returns the membership type id of
     * the first license type with that name, or -1.
     */
    private int getMembershipType(String name) {
        for (ProfileUtils.Builder.LicenseType licenseType : mProfileUtil.getLicenseTypes()) {
            if (licenseType.getName().equals(name))
                return licenseType.getMembershipTypeId();
        }

        return -1;
    }

    /**
     * Reverse lookups from id or code to display name. An empty string means no match, and that
     * empty string then serves as the baseline that generateMemberParams compares against.
     */
    private String getNationality(int id) {
        for (ProfileUtils.Builder.Nationality nationality : mProfileUtil.getNationalities()) {
            if (nationality.getId() == id)
                return nationality.getName();
        }

        return "";
    }

    private String getMaritalStatus(int id) {
        for (ProfileUtils.Builder.MaritalStatus status : mProfileUtil.getMaritalStatus()) {
            if (status.getId() == id)
                return status.getName();
        }

        return "";
    }


    /**
     * Compares with the list entry's code as receiver, so a null code argument simply yields no
     * match.
     */
    private String getCountry(String code) {
        for (ProfileUtils.Builder.Country country : mProfileUtil.getCountries()) {
            if (country.getCode().equals(code))
                return country.getName();
        }

        return "";
    }


    /**
     * Unlike the other lookups this one is public, but it still depends on mProfileUtil having
     * been set.
     */
    public String getLicenseType(int id) {
        for (ProfileUtils.Builder.LicenseType licenseType : mProfileUtil.getLicenseTypes()) {
            if (licenseType.getId() == id)
                return licenseType.getName();
        }

        return "";
    }

    /**
     * Checks the five required member fields in a fixed order. It shows a dialog for the first
     * empty one and stops there. Because of trim, whitespace-only input counts as empty. Other
     * member fields may be left blank.
     */
    public boolean validateMemberInformation() {
        if (mInputMobileNumber.getText().toString().trim().isEmpty()) {
            ((Base) getActivity()).showDialog("Ooops!", "Mobile Number is required!");
            return false;
        }

        if (mInputEmail.getText().toString().trim().isEmpty()) {
            ((Base) getActivity()).showDialog("Ooops!", "Email Address is required!");
            return false;
        }

        if (mInputBarangay.getText().toString().trim().isEmpty()) {
            ((Base) getActivity()).showDialog("Ooops!", "Barangay is required!");
            return false;
        }

        if (mInputCity.getText().toString().trim().isEmpty()) {
            ((Base) getActivity()).showDialog("Ooops!", "City is required!");
            return false;
        }

        if (mInputProvince.getText().toString().trim().isEmpty()) {
            ((Base) getActivity()).showDialog("Ooops!", "Province is required!");
            return false;
        }

        return true;
    }

    /**
     * Builds a diff of the member section. Each key maps to a one-element list because Ion's
     * setBodyParameters takes Map<String, List<String>>. Unchanged fields are left out, so an
     * untouched form produces an empty map.
     */
    private Map<String, List<String>> generateMemberParams() {
        UserObject user = UserHelper.with(getContext()).getUser();
        Map<String, List<String>> map = new HashMap<>();
        // Picker fields are compared by display name against the name derived from the stored id.
        // For example, if stored id 3 maps to A and the user picked B with id 7, the map gets
        // nationalityId=["7"]. If the picked name is not found, "-1" is sent.
        String fieldValue = mInputNationality.getText().toString().trim();
        if (!fieldValue.equals(getNationality(Integer.parseInt(user.getNationalityId())))) {
            List<String> listOfParams = new ArrayList<>();
            listOfParams.add(String.valueOf(getNationalityId(fieldValue)));
            map.put("nationalityId", listOfParams);
        }

        fieldValue = mInputMaritalStatus.getText().toString().trim();
        if (!fieldValue.equals(getMaritalStatus(Integer.parseInt(user.getMaritalStatusId())))) {
            List<String> listOfParams = new ArrayList<>();
            listOfParams.add(String.valueOf(getMaritalStatusId(fieldValue)));
            map.put("maritalStatusId", listOfParams);
        }

        // Text fields are compared with the stored value exactly. If the stored value is null,
        // equals is false and the field is always sent. If it has surrounding spaces, the trimmed
        // input also counts as changed.
        fieldValue = mInputMobileNumber.getText().toString().trim();
        if (!fieldValue.equals(user.getMobileNumber())) {
            List<String> listOfParams = new ArrayList<>();
            listOfParams.add(fieldValue);
            map.put("mobileNumber", listOfParams);
        }

        fieldValue = mInputEmail.getText().toString().trim();
        if (!fieldValue.equals(user.getEmail())) {
            List<String> listOfParams = new ArrayList<>();
            listOfParams.add(fieldValue);
            map.put("email", listOfParams);
        }

        fieldValue = mInputHouseNumber.getText().toString().trim();
        if (!fieldValue.equals(user.getHouseNumber())) {
            List<String> listOfParams = new ArrayList<>();
            listOfParams.add(fieldValue);
            map.put("houseNumber", listOfParams);
        }

        fieldValue = mInputStreetName.getText().toString().trim();
        if (!fieldValue.equals(user.getStreetName())) {
            List<String> listOfParams = new ArrayList<>();
            listOfParams.add(fieldValue);
            map.put("streetName", listOfParams);
        }

        fieldValue = mInputBarangay.getText().toString().trim();
        if (!fieldValue.equals(user.getBarangay())) {
            List<String> listOfParams = new ArrayList<>();
            listOfParams.add(fieldValue);
            map.put("barangay", listOfParams);
        }

        fieldValue = mInputCity.getText().toString().trim();
        if (!fieldValue.equals(user.getCity())) {
            List<String> listOfParams = new ArrayList<>();
            listOfParams.add(fieldValue);
            map.put("city", listOfParams);
        }

        fieldValue = mInputProvince.getText().toString().trim();
        if (!fieldValue.equals(user.getProvince())) {
            List<String> listOfParams = new ArrayList<>();
            listOfParams.add(fieldValue);
            map.put("province", listOfParams);
        }

        fieldValue = mInputZipCode.getText().toString().trim();
        if (!fieldValue.equals(user.getZipCode())) {
            List<String> listOfParams = new ArrayList<>();
            listOfParams.add(fieldValue);
            map.put("zipCode", listOfParams);
        }

        // Sends the country code, not the name. An unknown name sends an empty string.
        fieldValue = mInputCountry.getText().toString().trim();
        if (!fieldValue.equals(getCountry(user.getCountryCode()))) {
            List<String> listOfParams = new ArrayList<>();
            listOfParams.add(getCountryCode(fieldValue));
            map.put("countryCode", listOfParams);
        }
        return map;
    }

    /**
     * Validates first, so no loading dialog appears when a required field is empty. The map is
     * built from the current inputs at click time.
     */
    public void submitMemberInformation() {
        if (validateMemberInformation()) {
            ((Base) getActivity()).showLoadingDialog();
            Map<String, List<String>> map = generateMemberParams();
            // The host comes from APIHelper with an https scheme, and the cached token is sent as
            // a Bearer header. The request body is form-encoded from the map.
            Ion.with(getContext())
                    .load("PUT", "https://" + APIHelper.with(getContext()).getMembershipUrl() + "/api/members")
                    .setHeader("Authorization", "Bearer " + UserHelper.with(getContext()).getToken())
                    .setBodyParameters(map)
                    .asString()
                    .setCallback(new FutureCallback<String>() {
                        @Override
                        public void onCompleted(Exception e, String result) {
                            // The response can arrive after the fragment is detached. getActivity
                            // is then null and the casts below would throw, so the callback
                            // returns early without touching the activity.
                            if (getActivity() == null) return;
                            ((Base) getActivity()).dismissDialog();
                            if (e == null) {
                                // The response body is only logged. getDetails reloads the profile
                                // from the host activity.
                                Log.d("Debug", result);
                                ((EditProfile) getActivity()).getDetails();

                            } else {
                                ((Base) getActivity()).showDialog("Ooops!", "An error occurred. Please try again");
                            }
                        }
                    });
        }
    }

    /**
     * A license number is required unless the selected type resolves to id 1. An unmatched or
     * blank type resolves to -1, so it also requires a number.
     */
    private boolean validateMembshipInformation() {
        // License number is optional only for license type 1
        if (getLicenseTypeId(mInputLicenseType.getText().toString().trim()) != 1) {
            if (mInputLicenseNumber.getText().toString().trim().isEmpty()) {
                ((Base) getActivity()).showDialog("Ooops!", "License Number is required!");
                return false;
            }
        }
        return true;
    }

    /**
     * When the license type name differs from the stored one, licenseTypeId is sent. If the stored
     * membership type id is below 4, the new type's membershipTypeId is sent too. For example,
     * stored membership type "2" plus a change to a type with membershipTypeId 3 sends both keys,
     * while stored "5" sends only licenseTypeId.
     */
    private Map<String, List<String>> getMembershipParams() {
        UserObject user = UserHelper.with(getContext()).getUser();
        Map<String, List<String>> map = new HashMap<>();
        List<String> listOfParams;
        // fieldValue keeps the license type name through both checks and is only replaced by the
        // license number afterward.
        String fieldValue = mInputLicenseType.getText().toString().trim();
        if (!fieldValue.equals(getLicenseType(Integer.parseInt(user.getLicenseId())))) {
            listOfParams = new ArrayList<>();
            listOfParams.add(String.valueOf(getLicenseTypeId(fieldValue)));
            map.put("licenseTypeId", listOfParams);
        }

        // The condition repeats the license type comparison above, so membershipTypeId is only
        // sent together with licenseTypeId.
        if (Integer.parseInt(user.getMembershipTypeId()) < 4) {
            if (!fieldValue.equals(getLicenseType(Integer.parseInt(user.getLicenseId())))) {
                listOfParams = new ArrayList<>();
                listOfParams.add(String.valueOf(getMembershipType(fieldValue)));
                map.put("membershipTypeId", listOfParams);
            }
        }

        // The license number is diffed like any text field. If it is cleared, an empty value is
        // sent.
        fieldValue = mInputLicenseNumber.getText().toString().trim();
        if (!fieldValue.equals(user.getLicenseNumber())) {
            listOfParams = new ArrayList<>();
            listOfParams.add(fieldValue);
            map.put("licenseNumber", listOfParams);
        }
        return map;
    }

    /**
     * Same flow as submitMemberInformation, sent to the membership endpoint.
     */
    private void submitMembershipInformation() {
        if (validateMembshipInformation()) {
            ((Base) getActivity()).showLoadingDialog();
            Map<String, List<String>> map = getMembershipParams();
            Ion.with(getContext())
                    .load("PUT", "https://" + APIHelper.with(getContext()).getMembershipUrl() + "/api/membership")
                    .setHeader("Authorization", "Bearer " + UserHelper.with(getContext()).getToken())
                    .setBodyParameters(map)
                    .asString()
                    .setCallback(new FutureCallback<String>() {
                        @Override
                        public void onCompleted(Exception e, String result) {
                            // Detached-fragment guard, identical to the member submit callback.
                            if (getActivity() == null) return;
                            ((Base) getActivity()).dismissDialog();
                            if (e == null) {
                                Log.d("Debug", result);
                                ((EditProfile) getActivity()).getDetails();

                            } else {
                                ((Base) getActivity()).showDialog("Ooops!", "An error occurred. Please try again");
                            }
                        }
                    });
        }
    }

    /**
     * Diffs the eight employment text fields against the cached user. There are no pickers here,
     * so every value is sent as typed after trimming.
     */
    private Map<String, List<String>> getEmploymentParams() {
        UserObject user = UserHelper.with(getContext()).getUser();
        Map<String, List<String>> map = new HashMap<>();
        String fieldValue = mInputCompanyName.getText().toString().trim();
        List<String> listOfParams;
        if (!fieldValue.equals(user.getCompanyName())) {
            listOfParams = new ArrayList<>();
            listOfParams.add(fieldValue);
            map.put("companyName", listOfParams);
        }

        fieldValue = mInputCompanyAddress.getText().toString().trim();
        if (!fieldValue.equals(user.getCompanyAddress())) {
            listOfParams = new ArrayList<>();
            listOfParams.add(fieldValue);
            map.put("companyAddress", listOfParams);
        }

        fieldValue = mInputPosition.getText().toString().trim();
        if (!fieldValue.equals(user.getPosition())) {
            listOfParams = new ArrayList<>();
            listOfParams.add(fieldValue);
            map.put("position", listOfParams);
        }

        fieldValue = mInputSpecialization.getText().toString().trim();
        if (!fieldValue.equals(user.getSpecialization())) {
            listOfParams = new ArrayList<>();
            listOfParams.add(fieldValue);
            map.put("specialization", listOfParams);
        }

        fieldValue = mInputCompanyTelNumber.getText().toString().trim();
        if (!fieldValue.equals(user.getCompanyTelNumber())) {
            listOfParams = new ArrayList<>();
            listOfParams.add(fieldValue);
            map.put("companyTelNumber", listOfParams);
        }

        fieldValue = mInputCompanyMobileNumber.getText().toString().trim();
        if (!fieldValue.equals(user.getCompanyMobileNumber())) {
            listOfParams = new ArrayList<>();
            listOfParams.add(fieldValue);
            map.put("companyMobileNumber", listOfParams);
        }

        fieldValue = mInputCompanyEmail.getText().toString().trim();
        if (!fieldValue.equals(user.getCompanyEmail())) {
            listOfParams = new ArrayList<>();
            listOfParams.add(fieldValue);
            map.put("companyEmail", listOfParams);
        }

        fieldValue = mInputWebsiteUrl.getText().toString().trim();
        if (!fieldValue.equals(user.getWebsiteUrl())) {
            listOfParams = new ArrayList<>();
            listOfParams.add(fieldValue);
            map.put("websiteUrl", listOfParams);
        }
        return map;
    }

    /**
     * Runs with no validation step, so cleared fields are sent as empty values. An unchanged
     * section still issues a PUT with an empty body.
     */
    public void submitEmploymentInformation() {
        ((Base) getActivity()).showLoadingDialog();
        Map<String, List<String>> map = getEmploymentParams();
        // Same endpoint host, auth header and form body as the other two sections, but to the
        // employment path.
        Ion.with(getContext())
                .load("PUT", "https://" + APIHelper.with(getContext()).getMembershipUrl() + "/api/employment")
                .setHeader("Authorization", "Bearer " + UserHelper.with(getContext()).getToken())
                .setBodyParameters(map)
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        // Guards against a detached fragment before dismissing the loading dialog.
                        if (getActivity() == null) return;
                        ((Base) getActivity()).dismissDialog();
                        if (e == null) {
                            // On success the host reloads details; on any exception the generic
                            // retry dialog is shown instead.
                            Log.d("Debug", result);
                            ((EditProfile) getActivity()).getDetails();

                        } else {
                            ((Base) getActivity()).showDialog("Ooops!", "An error occurred. Please try again");
                        }
                    }
                });
    }
}
