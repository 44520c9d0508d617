/*
 * Signs a visitor in by posting the entered email and password to the visitor login endpoint, then
 * stores the returned user data and opens Main. Login runs isFieldsValid first and calls
 * authenticate only if it passes. If a member number is already stored, onCreate skips the form
 * and goes straight to Main. Both routes to Main call finishAffinity, so Back cannot return to
 * this screen.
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

public class LoginGuest extends Base {

    /**
     * Assigned in initializeVariables, which onCreate calls before any click listener is attached,
     * so the handlers never see them unset.
     */
    private EditText mInputEmail, mInputPassword;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_login_guest);

        initializeVariables();

        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        findViewById(R.id.btn_login).setOnClickListener(v -> {
            if(isFieldsValid()) authenticate();
        });
        findViewById(R.id.btn_register).setOnClickListener(v -> {
            startActivity(new Intent(this, Registration1st.class));
        });

        // A non-empty stored member number counts as already signed in. This check runs after the
        // layout and listeners are set up, so the form is built and then closed at once.
        if(UserHelper.with(this).getMemberNumber().length() > 0) {
            startActivity(new Intent(this, Main.class));
            finishAffinity();
        }
    }

    private void initializeVariables() {
        mInputEmail = findViewById(R.id.input_email);
        mInputPassword = findViewById(R.id.input_password);
    }

    /**
     * Shows the loading dialog, and the callback dismisses it first on every outcome. A JSON body
     * that has a "message" key is shown as an error. Any other JSON object is handed whole to
     * UserHelper.setGuestUser. A body that is not JSON, or a network failure, ends in the generic
     * error dialog.
     */
    private void authenticate() {
        showLoadingDialog();

        Ion.with(this).load("https://" + APIHelper.with(this).getVisitorUrl() + "/api/visitors/login")
                .setBodyParameter("email", mInputEmail.getText().toString())
                .setBodyParameter("password", mInputPassword.getText().toString())
                .asString()
                .setCallback((e, result) -> {
                    dismissDialog();

                    if(e == null){
                        Log.d("Debug", result);
                        try {
                            JSONObject data = new JSONObject(result);
                            if(data.has("message")) {
                                showDialog("Ooops!", data.getString("message"));
                            } else {
                                UserHelper.with(this).setGuestUser(data);
                                startActivity(new Intent(this, Main.class));
                                finishAffinity();
                            }
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                            showDialog("Ooops!", "An error occurred. Please try again!");
                        }
                    } else {
                        showDialog("Ooops!", "An error occurred. Please try again! Exception: " + e.toString());
                    }
                });
    }

    /**
     * Checks run in order: empty email, empty password, then email format. The first failure marks
     * only that field and returns, so with both fields empty only the email shows an error.
     */
    private boolean isFieldsValid() {
        if(mInputEmail.getText().toString().isEmpty()) {
            mInputEmail.setError("This field is required!");
            return false;
        } else if(mInputPassword.getText().toString().isEmpty()) {
            mInputPassword.setError("This field is required!");
            return false;
        } else if(!TextUtils.isValidEmail(mInputEmail.getText())) {
            mInputEmail.setError("Please input a valid email address");
            return false;
        }
        return true;
    }
}
