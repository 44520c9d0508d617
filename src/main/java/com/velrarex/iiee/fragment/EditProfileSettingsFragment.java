/*
 * Builds a change-password screen that checks three text fields and posts the current and new
 * password to the membership server. A click on submit runs validation first, and the request goes
 * out only if it passes. The host activity, cast to Base, shows a loading dialog during the
 * request and a result dialog afterwards. The three EditText fields are bound once in onCreateView
 * and then shared by validation, the request body and the reset after success.
 */
package com.velrarex.iiee.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.velrarex.iiee.R;
import com.velrarex.iiee.activity.Base;
import com.velrarex.iiee.helper.APIHelper;
import com.velrarex.iiee.helper.UserHelper;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import org.json.JSONException;
import org.json.JSONObject;

public class EditProfileSettingsFragment extends Fragment {
    private EditText mInputCurrentPassword;
    private EditText mInputNewPassword;
    private EditText mInputConfirmNewPassword;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The last argument is false because the fragment returns this view and the framework
        // attaches it to the container.
        View view = inflater.inflate(R.layout.fragment_editprofile_settings, container, false);
        // The fields must be bound before the listener can fire, since validateFields reads all
        // three.
        initializeVariables(view);

        view.findViewById(R.id.btn_password_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(validateFields()){
                    submitPassword();
                }
            }
        });
        return view;
    }

    /**
     * Each id must exist in fragment_editprofile_settings, otherwise the field stays null and
     * validation fails with a NullPointerException on the first click.
     */
    private void initializeVariables(View view){
        mInputCurrentPassword = view.findViewById(R.id.input_currentpassword);
        mInputNewPassword = view.findViewById(R.id.input_newpassword);
        mInputConfirmNewPassword = view.findViewById(R.id.input_newpassword_confirm);
    }

    /**
     * The checks run in order and stop at the first failure, so only one field shows an error at a
     * time; if the current password is empty and the new ones differ, only the current field is
     * flagged.
     */
    private boolean validateFields(){
        if(mInputCurrentPassword.getText().toString().isEmpty()){
            mInputCurrentPassword.setError("This field is required!");
            return false;
        }

        if(mInputNewPassword.getText().toString().isEmpty()){
            mInputNewPassword.setError("This field is required!");
            return false;
        }

        if(mInputConfirmNewPassword.getText().toString().isEmpty()){
            mInputConfirmNewPassword.setError("This field is required!");
            return false;
        }

        // The strings are compared exactly, with no trimming or case folding, so "abc " and "abc"
        // count as a mismatch.
        if(!mInputNewPassword.getText().toString().equals(mInputConfirmNewPassword.getText().toString())){
            mInputConfirmNewPassword.setError("Password didn't match");
            return false;
        }else{
            return true;
        }
    }

    private void submitPassword(){
        ((Base)getActivity()).showLoadingDialog();
        // The host from APIHelper is prefixed with https, and the token goes in a Bearer header;
        // the confirmation field is never sent, only the current and new passwords.
        Ion.with(getContext())
                .load("POST", "https://" + APIHelper.with(getContext()).getMembershipUrl() + "/api/members/change-password")
                .setHeader("Authorization", "Bearer " + UserHelper.with(getContext()).getToken())
                .setBodyParameter("currentPassword", mInputCurrentPassword.getText().toString())
                .setBodyParameter("newPassword", mInputNewPassword.getText().toString())
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        // If the fragment has left its activity, the callback returns here, so no
                        // dialog is dismissed or shown.
                        if(getActivity() == null) return;
                        ((Base)getActivity()).dismissDialog();

                        // While the fragment is attached, the loading dialog is dismissed on
                        // every outcome, before any result dialog is shown.
                        if(e == null){
                            try{
                                // The server answers "OK" on success, otherwise a JSON error body
                                if(result.equals("OK")){
                                    ((Base)getActivity()).showDialog("Change Password", "Successfully Updated!");
                                    // The inputs are cleared only after a successful change; after
                                    // a failure they keep their values so the user can retry.
                                    mInputCurrentPassword.setText("");
                                    mInputNewPassword.setText("");
                                    mInputConfirmNewPassword.setText("");
                                }else{
                                    // A body that is neither "OK" nor valid JSON throws
                                    // JSONException and lands in the catch with the generic
                                    // dialog.
                                    JSONObject errorObj = new JSONObject(result);
                                    if(errorObj.has("message")){
                                        // If "message" holds a plain string instead of an object,
                                        // getJSONObject throws and the same catch applies.
                                        JSONObject messageObj = errorObj.getJSONObject("message");
                                        // A currentPassword error is shown as is; an error under
                                        // any other key gets the generic error dialog.
                                        if(messageObj.has("currentPassword")){
                                            ((Base)getActivity()).showDialog("Change Password", messageObj.getString("currentPassword"));
                                        }else{
                                            ((Base)getActivity()).showDialog("Ooops!", "An error occurred. Please try again");
                                        }
                                    }else{
                                        ((Base)getActivity()).showDialog("Change Password", result);
                                    }
                                }
                            }catch (JSONException e1){
                                // The stack trace is only logged, and the user sees the generic
                                // error dialog.
                                e1.printStackTrace();
                                ((Base)getActivity()).showDialog("Ooops!", "An error occurred. Please try again");
                            }
                        }else{
                            ((Base)getActivity()).showDialog("Ooops!", "An error occurred. Please try again");
                        }
                    }
                });
    }
}
