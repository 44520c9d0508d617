/*
 * Collects the email and password for a multi-step registration, checks them and hands them to
 * Registration2nd as a HashMap extra named params. Nothing is sent to a server here. The next step
 * reads the same map and adds its own keys to it.
 */
package com.velrarex.iiee.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import com.velrarex.iiee.R;
import com.velrarex.iiee.util.TextUtils;

import java.util.HashMap;

public class Registration1st extends Base {

    private EditText mInputEmail;
    private EditText mInputPassword;
    private EditText mInputConfirmPassword;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_registration_1st);

        findViewById(R.id.btn_back).setOnClickListener(view -> finish());

        // Each valid tap starts a new Registration2nd. This activity is not finished, so it stays
        // on the back stack.
        findViewById(R.id.btn_continue).setOnClickListener(view -> {
            if(isFieldsFilled()) {
                Intent intent = new Intent(this, Registration2nd.class);
                intent.putExtra("params", generateParams());

                startActivity(intent);
            }
        });

        // Binding after the listeners are set is fine, because the lambdas touch the fields only
        // when clicked.
        initializeVariables();
    }

    private void initializeVariables() {
        mInputEmail = findViewById(R.id.input_email);
        mInputPassword = findViewById(R.id.input_password);
        mInputConfirmPassword = findViewById(R.id.input_confirmpassword);
    }

    /**
     * Stops at the first failing check. The email format is checked only after all three fields
     * are non-empty, and a mismatch marks both password fields.
     */
    private boolean isFieldsFilled() {
        if(mInputEmail.getText().toString().isEmpty()) {
            mInputEmail.setError("This field is required!");
            return false;
        }

        if(mInputPassword.getText().toString().isEmpty()) {
            mInputPassword.setError("This field is required!");
            return false;
        }

        if(mInputConfirmPassword.getText().toString().isEmpty()) {
            mInputConfirmPassword.setError("This field is required!");
            return false;
        }

        if(!TextUtils.isValidEmail(mInputEmail.getText().toString())) {
            mInputEmail.setError("Please input a valid email address");
            return false;
        }

        if(!mInputPassword.getText().toString().equals(mInputConfirmPassword.getText().toString())) {
            mInputPassword.setError("Passwords did not match");
            mInputConfirmPassword.setError("Passwords did not match");
            return false;
        }

        return true;
    }

    /**
     * Only email and password are carried forward; the confirmation is dropped. HashMap is
     * Serializable, which lets putExtra take it.
     */
    private HashMap<String, String> generateParams() {
        HashMap<String, String> params = new HashMap<>();
        params.put("email", mInputEmail.getText().toString());
        params.put("password", mInputPassword.getText().toString());

        return params;
    }
}
