/*
 * Runs a one-screen visitor sign-up in three stages: a form of text fields and two radio groups,
 * then a full-screen survey dialog of checkbox groups, then a JSON POST to the visitor signup
 * endpoint followed by an automatic login. The register button opens the survey only after
 * isFieldsValid passes. The survey's own register button calls signup only after
 * isSurveyFieldValid passes, and passes it the checked labels gathered by generateSurveyParams.
 * signup merges the form text with those label arrays into one body. On a response with no message
 * it calls login, which stores the returned user through UserHelper and opens Main.
 */
package com.velrarex.iiee.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.velrarex.iiee.R;
import com.velrarex.iiee.helper.APIHelper;
import com.velrarex.iiee.helper.UserHelper;
import com.velrarex.iiee.util.TextUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.koushikdutta.ion.Ion;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Registration extends Base {

    /**
     * Bound once in initializeVariables. signup and login read their current text when each
     * request is built, not when the form was validated.
     */
    private EditText mInputEmail;
    private EditText mInputPassword;
    private EditText mInputConfirmPassword;
    private EditText mInputFirstname;
    private EditText mInputMiddlename;
    private EditText mInputLastname;
    private EditText mInputMobileNumber;
    private EditText mInputCompanyName;
    private EditText mInputPosition;
    private EditText mInputTelNumber;
    private EditText mInputFaxNumber;

    /**
     * signup reads the label of the checked button in each group: mGroupAge's label is sent
     * unchanged as ageRange, and mGroupType's label is lowercased and sent as type.
     */
    private RadioGroup mGroupAge;
    private RadioGroup mGroupType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_registration);

        // Binds every field before either click handler can reach isFieldsValid or signup.
        initializeVariables();

        findViewById(R.id.btn_back).setOnClickListener(v -> finish());

        // The survey opens only over a form that passed every check. Each valid tap builds a fresh
        // dialog, so ticks from an earlier dialog are not kept.
        findViewById(R.id.btn_register).setOnClickListener(view -> {
            if(isFieldsValid()) {
                showSurveyDialog();
            }
        });
    }

    private void initializeVariables() {
        mInputEmail = findViewById(R.id.input_email);
        mInputPassword = findViewById(R.id.input_password);
        mInputConfirmPassword = findViewById(R.id.input_confirmpassword);
        mInputFirstname = findViewById(R.id.input_firstname);
        mInputMiddlename = findViewById(R.id.input_middlename);
        mInputLastname = findViewById(R.id.input_lastname);
        mInputMobileNumber = findViewById(R.id.input_mobilenumber);
        mInputCompanyName = findViewById(R.id.input_companyname);
        mInputPosition = findViewById(R.id.input_position);
        mInputTelNumber = findViewById(R.id.input_telnumber);
        mInputFaxNumber = findViewById(R.id.input_faxnumber);

        mGroupAge = findViewById(R.id.group_age);
        mGroupType = findViewById(R.id.group_type);
    }

    /**
     * Builds a new survey dialog on each call and wires its back button to close it and its
     * register button to validate and submit.
     */
    private void showSurveyDialog() {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_registration);

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Back-press and outside taps cannot close it; only its own back button or a valid submit
        // does.
        dialog.setCancelable(false);

        android.view.WindowManager.LayoutParams lp = new android.view.WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = android.view.WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = android.view.WindowManager.LayoutParams.MATCH_PARENT;
        // The MATCH_PARENT sizes copied into lp are applied after show(), so the shown window is
        // stretched to fill the screen in both directions.
        dialog.show();
        dialog.getWindow().setAttributes(lp);

        // The same six containers are passed in the same order to both the validator and the param
        // builder.
        LinearLayout jobFunction = dialog.findViewById(R.id.container_jobfunction);
        LinearLayout businessType = dialog.findViewById(R.id.container_businesstype);
        LinearLayout productInterest = dialog.findViewById(R.id.container_productinterest);
        LinearLayout purpose = dialog.findViewById(R.id.container_purpose);
        LinearLayout role = dialog.findViewById(R.id.container_role);
        LinearLayout learn = dialog.findViewById(R.id.container_learn);

        dialog.findViewById(R.id.btn_back).setOnClickListener(view -> dialog.dismiss());

        // On a valid survey the request starts and the dialog closes at once, without waiting for
        // the response. On an invalid one the early return skips dismiss, so the dialog stays open
        // with its ticks intact.
        dialog.findViewById(R.id.btn_register).setOnClickListener(view -> {
            if(isSurveyFieldValid(jobFunction, businessType, productInterest, purpose, role, learn)) {
                signup(generateSurveyParams(jobFunction, businessType, productInterest, purpose, role, learn));
            } else {
                showDialog("Ooops!", "Please fill up all the fields");
                return;
            }

            dialog.dismiss();
        });
    }

    // Child 0 of each container is skipped; the remaining children are checkboxes.
    private HashMap<String, JsonArray> generateSurveyParams(LinearLayout jobFunction,
                                                            LinearLayout businessType,
                                                            LinearLayout productInterest,
                                                            LinearLayout purpose,
                                                            LinearLayout role,
                                                            LinearLayout learn) {

        // Keys are the names signup looks up: jobs, industry, interest, purpose, role and learn.
        // Each maps to an array of checked-box labels in layout order, and the array is empty when
        // none are checked.
        HashMap<String, JsonArray> params = new HashMap<>();

        JsonArray jobs = new JsonArray();
        // Every child from index 1 on is cast to CheckBox, so any other view type there would
        // throw ClassCastException.
        for(int i = 1; i < jobFunction.getChildCount(); i++) {
            CheckBox checkBox = (CheckBox) jobFunction.getChildAt(i);

            if(checkBox.isChecked()) {
                // Example: children [header, A checked, B, C checked] give jobs = ["A", "C"].
                jobs.add(new JsonPrimitive(checkBox.getText().toString()));
            }
        }
        params.put("jobs", jobs);

        JsonArray industry = new JsonArray();
        for(int i = 1; i < businessType.getChildCount(); i++) {
            CheckBox checkBox = (CheckBox) businessType.getChildAt(i);

            if(checkBox.isChecked()) {
                industry.add(new JsonPrimitive(checkBox.getText().toString()));
            }
        }
        params.put("industry", industry);

        JsonArray interest = new JsonArray();
        for(int i = 1; i < productInterest.getChildCount(); i++) {
            CheckBox checkBox = (CheckBox) productInterest.getChildAt(i);

            if(checkBox.isChecked()) {
                interest.add(new JsonPrimitive(checkBox.getText().toString()));
            }
        }
        params.put("interest", interest);

        JsonArray purposes = new JsonArray();
        for(int i = 1; i < purpose.getChildCount(); i++) {
            CheckBox checkBox = (CheckBox) purpose.getChildAt(i);

            if(checkBox.isChecked()) {
                purposes.add(new JsonPrimitive(checkBox.getText().toString()));
            }
        }
        params.put("purpose", purposes);

        JsonArray roles = new JsonArray();
        for(int i = 1; i < role.getChildCount(); i++) {
            CheckBox checkBox = (CheckBox) role.getChildAt(i);

            if(checkBox.isChecked()) {
                roles.add(new JsonPrimitive(checkBox.getText().toString()));
            }
        }
        params.put("role", roles);

        JsonArray learns = new JsonArray();
        for(int i = 1; i < learn.getChildCount(); i++) {
            CheckBox checkBox = (CheckBox) learn.getChildAt(i);

            if(checkBox.isChecked()) {
                learns.add(new JsonPrimitive(checkBox.getText().toString()));
            }
        }
        params.put("learn", learns);

        return params;
    }

    // Valid only when every one of the six groups has at least one checked box.
    private boolean isSurveyFieldValid(LinearLayout jobFunction,
                                           LinearLayout businessType,
                                           LinearLayout productInterest,
                                           LinearLayout purpose,
                                           LinearLayout role,
                                           LinearLayout learn) {

        // valid counts groups, not boxes. Each loop breaks at its first checked box, so a group
        // adds at most 1 and the total cannot pass 6.
        int valid = 0;

        for(int i = 1; i < jobFunction.getChildCount(); i++) {
            CheckBox checkBox = (CheckBox) jobFunction.getChildAt(i);

            if(checkBox.isChecked()) {
                valid++;
                break;
            }
        }

        for(int i = 1; i < businessType.getChildCount(); i++) {
            CheckBox checkBox = (CheckBox) businessType.getChildAt(i);

            if(checkBox.isChecked()) {
                valid++;
                break;
            }
        }

        for(int i = 1; i < productInterest.getChildCount(); i++) {
            CheckBox checkBox = (CheckBox) productInterest.getChildAt(i);

            if(checkBox.isChecked()) {
                valid++;
                break;
            }
        }

        for(int i = 1; i < purpose.getChildCount(); i++) {
            CheckBox checkBox = (CheckBox) purpose.getChildAt(i);

            if(checkBox.isChecked()) {
                valid++;
                break;
            }
        }

        for(int i = 1; i < role.getChildCount(); i++) {
            CheckBox checkBox = (CheckBox) role.getChildAt(i);

            if(checkBox.isChecked()) {
                valid++;
                break;
            }
        }

        for(int i = 1; i < learn.getChildCount(); i++) {
            CheckBox checkBox = (CheckBox) learn.getChildAt(i);

            if(checkBox.isChecked()) {
                valid++;
                break;
            }
        }

        // Example: five groups answered and learn left blank give valid = 5, so the result is
        // false and the caller shows the fill-up message.
        return valid == 6;
    }

    /**
     * Checks run in order and stop at the first failure, so only one error shows at a time. Middle
     * name, telephone and fax may be left empty.
     */
    private boolean isFieldsValid() {
        if(mInputEmail.getText().length() == 0) {
            mInputEmail.setError("This field is required!");
            return false;
        }

        if(mInputPassword.getText().length() == 0) {
            mInputPassword.setError("This field is required!");
            return false;
        }

        if(mInputConfirmPassword.getText().length() == 0) {
            mInputConfirmPassword.setError("This field is required!");
            return false;
        }

        if(mInputFirstname.getText().length() == 0) {
            mInputFirstname.setError("This field is required!");
            return false;
        }

        if(mInputLastname.getText().length() == 0) {
            mInputLastname.setError("This field is required!");
            return false;
        }

        if(mInputMobileNumber.getText().length() == 0) {
            mInputMobileNumber.setError("This field is required!");
            return false;
        }

        if(mInputCompanyName.getText().length() == 0) {
            mInputCompanyName.setError("This field is required!");
            return false;
        }

        if(mInputPosition.getText().length() == 0) {
            mInputPosition.setError("This field is required!");
            return false;
        }

        // The format check runs only once every required field is filled, so an empty email gets
        // the required message rather than the invalid one.
        if(!TextUtils.isValidEmail(mInputEmail.getText())) {
            mInputEmail.setError("Invalid Email address!");
            return false;
        }

        // Compares the text contents as Strings rather than the Editable objects. A mismatch is
        // reported in a dialog instead of as a field error.
        if(!mInputPassword.getText().toString().equals(mInputConfirmPassword.getText().toString())) {
            showDialog("Ooops!", "Passwords did not match");
            return false;
        }

        return true;
    }

    /**
     * Sends the whole registration as a single JSON body. Each survey key it reads must have been
     * put by generateSurveyParams.
     */
    private void signup(HashMap<String, JsonArray> surveyParams) {
        // Age keeps its label as shown, while type is lowercased; for example, a button labelled
        // Visitor is sent as visitor.
        String age = ((RadioButton) findViewById(mGroupAge.getCheckedRadioButtonId())).getText().toString();
        String type = ((RadioButton) findViewById(mGroupType.getCheckedRadioButtonId())).getText().toString().toLowerCase();

        // The loading dialog stays up until the callback's dismissDialog, which runs on both
        // success and failure.
        showLoadingDialog();

        // The host is read from APIHelper each time the method runs; using=mobile travels as a
        // query parameter, not in the body.
        String url = "https://" + APIHelper.with(this).getVisitorUrl() + "/api/visitors/signup?using=mobile";
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("email", mInputEmail.getText().toString());
        jsonObject.addProperty("password", mInputPassword.getText().toString());
        jsonObject.addProperty("firstName", mInputFirstname.getText().toString());
        jsonObject.addProperty("middleName", mInputMiddlename.getText().toString());
        jsonObject.addProperty("lastName", mInputLastname.getText().toString());
        jsonObject.addProperty("mobileNumber", mInputMobileNumber.getText().toString());
        jsonObject.addProperty("companyName", mInputCompanyName.getText().toString());
        jsonObject.addProperty("position", mInputPosition.getText().toString());
        jsonObject.addProperty("telNumber", mInputTelNumber.getText().toString());
        jsonObject.addProperty("faxNumber", mInputFaxNumber.getText().toString());
        jsonObject.addProperty("ageRange", age);
        jsonObject.addProperty("type", type);
        jsonObject.add("jobFunction", surveyParams.get("jobs"));
        jsonObject.add("businessIndustry", surveyParams.get("industry"));
        jsonObject.add("productInterest", surveyParams.get("interest"));
        jsonObject.add("purpose", surveyParams.get("purpose"));
        jsonObject.add("purchasingRole", surveyParams.get("role"));
        jsonObject.add("advertise", surveyParams.get("learn"));

        // The callback receives either a non-null exception e or the response body as a string.
        Ion.with(this)
                .load(url)
                .setJsonObjectBody(jsonObject)
                .asString().setCallback((e, result) -> {

            dismissDialog();

            // A null e only means the request completed. The body is still inspected, because the
            // server reports rejection inside it.
            if(e == null) {
                try {
                    JSONObject response = new JSONObject(result);
                    // A "message" in the response means the signup was rejected.
                    if(!response.has("message")) {
                        login();
                    } else {
                        showDialog("Ooops!", response.getString("message"));
                    }
                } catch (JSONException e1) {
                    // A body that is not a JSON object ends up here and gets a generic message.
                    e1.printStackTrace();
                    showDialog("Ooops!", "An error occurred. Please try again!");
                }
            } else {
                // Transport failures add the exception text to the message shown.
                showDialog("Ooops!", "An error occured. Please try again. Exception: " + e.toString());
            }
        });
    }

    /**
     * Logs in with the email and password just registered, sending them as form body parameters
     * rather than JSON. It rereads the fields, so their text must still match what signup sent.
     */
    private void login() {
        String url = "https://" + APIHelper.with(this).getVisitorUrl() + "/api/visitors/login";

        Ion.with(this)
                .load(url)
                .setBodyParameter("email", mInputEmail.getText().toString())
                .setBodyParameter("password", mInputPassword.getText().toString())
                .asString()
                .setCallback((e, result) -> {
                    dismissDialog();

                    if(e == null) {
                        Log.d("Debug", result);

                        try {
                            JSONObject resultObject = new JSONObject(result);
                            // The whole response object is handed to UserHelper as the guest user.
                            // A body that does not parse throws before Main is started.
                            UserHelper.with(this).setGuestUser(resultObject);

                            startActivity(new Intent(this, Main.class));
                            // finishAffinity closes this activity and the ones below it in the
                            // task, so pressing back from Main does not return to registration.
                            finishAffinity();

                        } catch (JSONException e1) {
                            e1.printStackTrace();
                            showDialog("Ooops!", "An error occurred. Please try again!");
                        }
                    } else {
                        showDialog("Ooops!", "An error occurred. Please try again!");
                    }
                });
    }
}
