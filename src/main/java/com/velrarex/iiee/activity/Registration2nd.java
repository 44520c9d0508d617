/*
 * Reads the params map from the previous step and collects names, an age range, company or school,
 * position and phone numbers. It then forwards the enlarged map to Registration3rd under the same
 * params key. The age range field cannot be typed into and is filled from a picker dialog. The
 * visitor/student radio group relabels the company field and presets position. setupParams runs
 * only after isFieldsFilled passes, and it copies field text into mParams as it stands.
 */
package com.velrarex.iiee.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;

import com.velrarex.iiee.R;
import com.google.android.material.textfield.TextInputLayout;

import java.util.HashMap;

public class Registration2nd extends Base {

    /**
     * The picker's rows. The chosen label itself is stored, so ageRange always holds one of these
     * five strings or stays empty.
     */
    private final CharSequence[] AGE_RANGE = new CharSequence[] {
            "20 BELOW",
            "21 - 30",
            "31 - 40",
            "41 - 50",
            "50 & ABOVE"
    };

    private EditText mInputFirstname;
    private EditText mInputMiddlename;
    private EditText mInputLastname;
    private EditText mInputAgeRange;
    private EditText mInputCompanyName;
    private EditText mInputProfession;
    private EditText mInputMobileNumber;
    private EditText mInputTelNumber;
    private EditText mInputFaxNumber;

    private RadioGroup mInputType;

    private TextInputLayout mLayoutInputCompanyName;

    /**
     * The map received from Registration1st. setupParams writes into this same object, so it ends
     * up holding email and password plus this screen's keys.
     */
    private HashMap<String, String> mParams;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_registration_2nd);

        initializeVariables();

        findViewById(R.id.btn_back).setOnClickListener(v -> finish());

        findViewById(R.id.btn_continue).setOnClickListener(view -> {
            if(isFieldsFilled()) {
                // Repeated taps overwrite the same keys, so the latest field values win.
                setupParams();

                Intent intent = new Intent(this, Registration3rd.class);
                intent.putExtra("params", mParams);
                startActivity(intent);
            }
        });

        // The age range is picked from a list instead of typed.
        mInputAgeRange.setKeyListener(null);
        // Opening on focus covers the first tap, which only moves focus to the field. The click
        // listener below covers later taps while it already has focus.
        mInputAgeRange.setOnFocusChangeListener((v, hasFocus) -> {
            if(hasFocus) {
                // Hides any soft keyboard so it does not sit over the picker.
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if(imm != null) {
                    imm.hideSoftInputFromWindow(mInputAgeRange.getWindowToken(), 0);
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setItems(AGE_RANGE, (dialog, which) -> {
                    // which is the index of the tapped row, so tapping the second row stores "21 -
                    // 30".
                    mInputAgeRange.setText(AGE_RANGE[which]);

                    dialog.dismiss();
                });
                // Cancel has no listener; it just closes the picker and leaves the current text
                // unchanged.
                builder.setNegativeButton("Cancel", null);
                builder.setTitle("Select");
                builder.show();
            }
        });

        mInputAgeRange.setOnClickListener(view -> {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if(imm != null) {
                imm.hideSoftInputFromWindow(mInputAgeRange.getWindowToken(), 0);
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setItems(AGE_RANGE, (dialog, which) -> {
                mInputAgeRange.setText(AGE_RANGE[which]);

                dialog.dismiss();
            });
            builder.setNegativeButton("Cancel", null);
            builder.setTitle("Select");
            builder.show();
        });

        // Choosing student sets position to Student and choosing visitor clears it. The company
        // field's hint switches between Company Name* and School* while its text is kept.
        mInputType.setOnCheckedChangeListener((group, checkedId) -> {
            switch(checkedId) {
                case R.id.btn_visitor:
                    mLayoutInputCompanyName.setHint("Company Name*");
                    mInputProfession.setText("");
                    break;
                case R.id.btn_student:
                    mLayoutInputCompanyName.setHint("School*");
                    mInputProfession.setText("Student");
                    break;
            }
        });
    }

    private void initializeVariables() {
        // Expects the params extra set by Registration1st. The unchecked cast assumes a HashMap of
        // String to String.
        mParams = (HashMap<String, String>) getIntent().getExtras()
                .getSerializable("params");

        mInputType = findViewById(R.id.input_type);

        mInputFirstname = findViewById(R.id.input_firstname);
        mInputMiddlename = findViewById(R.id.input_middlename);
        mInputLastname = findViewById(R.id.input_lastname);
        mInputAgeRange = findViewById(R.id.input_agerange);
        mInputCompanyName = findViewById(R.id.input_companyname);
        mInputProfession = findViewById(R.id.input_position);
        mInputMobileNumber = findViewById(R.id.input_mobilenumber);
        mInputTelNumber = findViewById(R.id.input_telnumber);
        mInputFaxNumber = findViewById(R.id.input_faxnumber);

        mLayoutInputCompanyName = findViewById(R.id.layout_input_companyname);
    }

    /**
     * Middle name, telephone and fax are optional. The age range check fails until a row has been
     * picked.
     */
    private boolean isFieldsFilled() {
        if(mInputFirstname.getText().toString().isEmpty()) {
            mInputFirstname.setError("This field is required!");
            return false;
        }

        if(mInputLastname.getText().toString().isEmpty()) {
            mInputLastname.setError("This field is required!");
            return false;
        }

        if(mInputAgeRange.getText().toString().isEmpty()) {
            mInputAgeRange.setError("This field is required!");
            return false;
        }

        if(mInputCompanyName.getText().toString().isEmpty()) {
            mInputCompanyName.setError("This field is required!");
            return false;
        }

        if(mInputProfession.getText().toString().isEmpty()) {
            mInputProfession.setError("This field is required!");
            return false;
        }

        if(mInputMobileNumber.getText().toString().isEmpty()) {
            mInputMobileNumber.setError("This field is required!");
            return false;
        }

        return true;
    }

    private void setupParams() {
        mParams.put("firstName", mInputFirstname.getText().toString());
        mParams.put("middleName", mInputMiddlename.getText().toString());
        mParams.put("lastName", mInputLastname.getText().toString());
        mParams.put("ageRange", mInputAgeRange.getText().toString());
        mParams.put("companyName", mInputCompanyName.getText().toString());
        mParams.put("position", mInputProfession.getText().toString());
        mParams.put("mobileNumber", mInputMobileNumber.getText().toString());
        mParams.put("telNumber", mInputTelNumber.getText().toString());
        mParams.put("faxNumber", mInputFaxNumber.getText().toString());
        // Any checked id other than btn_visitor, including none checked, is stored as Student.
        mParams.put("type", mInputType.getCheckedRadioButtonId() == R.id.btn_visitor ? "Visitor" : "Student");
    }
}
