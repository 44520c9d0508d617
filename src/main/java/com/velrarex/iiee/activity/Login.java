/*
 * Signs a member in against the membership API and sends them to one of two home screens. If a
 * member number is already stored, onCreate skips the form and routes straight away. Otherwise the
 * login button validates the fields and authenticate posts the credentials. A successful response
 * is a bare token rather than JSON; it is saved along with the credentials, and getUserInfo then
 * fetches and stores the profile. Members whose membership type is "Visitor" go to Main and
 * everyone else goes to Portal.
 */
package com.velrarex.iiee.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.EditText;

import com.velrarex.iiee.R;
import com.velrarex.iiee.helper.APIHelper;
import com.velrarex.iiee.helper.UserHelper;
import com.velrarex.iiee.util.TextUtils;
import com.koushikdutta.ion.Ion;

import org.json.JSONException;
import org.json.JSONObject;

public class Login extends Base {

    private EditText mInputEmail;
    private EditText mInputPassword;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_login);

        initializeVariables();

        findViewById(R.id.btn_login_guest).setOnClickListener(v ->
                startActivity(new Intent(this, LoginGuest.class)));

        findViewById(R.id.btn_login).setOnClickListener(v -> {
            if (isFieldsValid()) {
                authenticate();
            }
        });

        // A non-empty stored member number is taken as an existing session. Routing then reads the
        // stored user's membership type, so that user must be present.
        if (UserHelper.with(Login.this).getMemberNumber().length() > 0) {
            if (UserHelper.with(Login.this).getUser().getMembershipType().equals("Visitor")) {
                startActivity(new Intent(this, Main.class));
            } else {
                startActivity(new Intent(this, Portal.class));
            }

            // finishAffinity finishes this activity and those below it in the task, so pressing
            // back from the home screen does not return to the login form.
            finishAffinity();
        }
    }

    private void initializeVariables() {
        mInputEmail = (EditText) findViewById(R.id.input_email);
        mInputPassword = (EditText) findViewById(R.id.input_password);
    }

    private void authenticate() {
        showLoadingDialog();

        // Email and password are sent as form body parameters, and no authorization header is set,
        // unlike the profile request that follows.
        Ion.with(this)
                .load("https://" + APIHelper.with(this).getMembershipUrl() + "/api/auth/login")
                .setBodyParameter("email", mInputEmail.getText().toString())
                .setBodyParameter("password", mInputPassword.getText().toString())
                .asString()
                .setCallback((Exception e, String result) -> {
                    if (e == null) {
                        // A non-JSON response is the raw auth token
                        if (!TextUtils.isValidJSON(result)) {
                            // Quotes are stripped from the token, so a response body of "abc123"
                            // in quotes is stored as abc123.
                            UserHelper.with(this).setToken(result.replace("\"", ""));
                            // The credentials are stored before the profile is fetched, so they
                            // stay saved even if getUserInfo later fails.
                            UserHelper.with(this).setAccount(mInputEmail.getText().toString(), mInputPassword.getText().toString());

                            getUserInfo();
                        } else {
                            // A JSON body means the login failed. Its message is shown when one is
                            // present, and generic text otherwise.
                            try {
                                JSONObject object = new JSONObject(result);

                                if (object.has("message")) {
                                    showDialog("Ooops!", object.getString("message"));
                                } else {
                                    showDialog("Ooops!", "An error occurred. Please try again!");
                                }
                            } catch (JSONException ex) {
                                ex.printStackTrace();
                                showDialog("Ooops!", "An error occurred. Please try again! Exception: " + ex.toString());
                            }
                        }
                    } else {
                        showDialog("Ooops!", "An error occurred. Please try again! Exception: " + e.toString());
                    }
                });
    }

    /**
     * Fetches the member profile with the stored token, which is sent both as an authToken query
     * parameter and as a bearer header. This request closes the loading dialog opened by
     * authenticate.
     */
    private void getUserInfo() {

        Ion.with(this)
                .load("https://" + APIHelper.with(this).getMembershipUrl() + "/api/members/profile?authToken=" + UserHelper.with(this).getToken())
                .setHeader("Authorization", "Bearer " + UserHelper.with(this).getToken())
                .asString()
                .setCallback((Exception e, String result) -> {
                    // Logged only when non-null, since a failed request can deliver a null result.
                    if (result != null) {
                        Log.d("Debug", result);
                    }

                    // Dismissed before branching, so every outcome of this request closes the
                    // dialog.
                    dismissDialog();

                    if (e == null) {
                        try {
                            JSONObject object = new JSONObject(result);

                            if (object.has("message")) {
                                showDialog("Ooops!", object.getString("message"));
                            } else {
                                UserHelper.with(this).setUser(object);

                                // Portal is the default. A profile without a membershipType key
                                // goes to Portal without the stored user being consulted, and only
                                // an exact "Visitor" value goes to Main.
                                if (object.has("membershipType") &&
                                        UserHelper.with(this).getUser().getMembershipType().equals("Visitor")) {
                                    startActivity(new Intent(this, Main.class));
                                } else {
                                    startActivity(new Intent(this, Portal.class));
                                }

                                finishAffinity();
                            }
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                            showDialog("Ooops!", "An error occurred. Please try again! Exception: " + ex.toString());
                        }
                    } else {
                        showDialog("Ooops!", "An error occurred. Please try again!");
                    }
                });
    }

    /**
     * Checks run in order and stop at the first failure, so only one field is flagged at a time.
     * An empty email is reported before an empty password, and the email format is checked only
     * once both fields are filled.
     */
    private boolean isFieldsValid() {
        if (mInputEmail.getText().toString().isEmpty()) {
            mInputEmail.setError("This field is required!");
            return false;
        } else if (mInputPassword.getText().toString().isEmpty()) {
            mInputPassword.setError("This field is required!");
            return false;
        } else if (!TextUtils.isValidEmail(mInputEmail.getText())) {
            mInputEmail.setError("Please input a valid email address");
            return false;
        }

        return true;
    }

}
