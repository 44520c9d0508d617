/*
 * Collects six survey answers for a visitor sign-up, then registers the account and signs it in.
 * onCreate wires six read-only text fields to choice dialogs whose picks live in the mChecked*
 * state, which onSaveInstanceState keeps across recreation; each field only shows a count such as
 * "2 Selected". Continue runs isFieldsFilled, then authenticate posts the body from
 * generateParams, which merges the launching intent's params map with the chosen labels. A sign-up
 * reply without a "message" key leads to login, which stores the returned user through UserHelper
 * and replaces the task with Main.
 */
package com.velrarex.iiee.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.velrarex.iiee.R;
import com.velrarex.iiee.helper.APIHelper;
import com.velrarex.iiee.helper.UserHelper;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.koushikdutta.ion.Ion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Registration3rd extends Base {
    /**
     * Each of the six fields is made keyless in onCreate, so its text is written only by the
     * dialog handlers and holds either "" or a count like "3 Selected"; isFieldsFilled relies on
     * that text staying empty until a choice is made.
     */
    private EditText mInput1st;
    private EditText mInput2nd;
    private EditText mInput3rd;
    private EditText mInput4th;
    private EditText mInput5th;
    private EditText mInput6th;

    /**
     * Filled once in initializeVariables from the "params" extra of the starting intent;
     * generateParams copies twelve of its entries into the sign-up body, and login reuses its
     * email and password.
     */
    private HashMap<String, String> mParams;

    /**
     * The label arrays do double duty: they are the dialog rows and, via toString, the exact
     * strings sent to the server, so reordering or renaming an entry changes both what is shown at
     * an index and what a saved index means.
     */
    private final CharSequence[] ITEMS_INPUT1 = {"Architect", "CEO/Chairman/Director/President", "Manager", "Company Purchaser", "Consultant", "Contractor", "Exporter", "IT/IS Management Specialist", "Marketing & Sales Specialist", "Supplier", "Others"};
    private final CharSequence[] ITEMS_INPUT2 = {"Agent/Dealership", "Building/Civil Contracting", "Export Construction Service Provider", "Distributorship", "Educational Institution", "Electrical System Service Provider", "Fire & Security", "Government/Private/Association", "IT Service Provider", "Manufacturing", "Others"};
    private final CharSequence[] ITEMS_INPUT3 = {"Energy Drives & Turbines", "Generators and Transformers", "Power Cables & High Voltage", "Installation", "Arresters & Lighting Protections", "Electrical Lighting & Luminaries", "Wiring Devices & Accessories", "Instrumentation & Controls", "Meter, Wires & Cables", "Pipes, Fitting & Connectors", "Fire Protections Devices", "Electronics, Computers & Appliances", "Mobile Network & Applications", "Security Equipment", "Automation & Telecommunications", "Others"};
    private final CharSequence[] ITEMS_INPUT4 = {"Looking of Companies", "Evaluate Show for Future Participation", "Gather Information", "Visit Exhibitors/Suppliers", "Update Technology", "Purchase Products and Services", "Source For New Products & Services", "Network with Business Partners", "Others"};
    private final CharSequence[] ITEMS_INPUT5 = {"Decision Maker", "Specifier", "Recommendation Provider", "Information Gatherer", "None"};
    private final CharSequence[] ITEMS_INPUT6 = {"Direct Mail of Event Circular", "Newspaper Advertisement", "Trade Magazine & Advertisement", "Exhibitors", "EE Magazine", "Website", "Email", "Television", "Radio", "Invitation from the Organization", "Event Posters", "Invitation from Business Partners", "Business Association Colleague", "Others"};

    /**
     * Each flag array is index-aligned with its label array (mCheckedInput1st[i] belongs to
     * ITEMS_INPUT1[i]) and is handed to the dialog as its initial checked state, so reopening a
     * dialog shows the earlier picks.
     */
    private boolean[] mCheckedInput1st = new boolean[ITEMS_INPUT1.length];
    private boolean[] mCheckedInput2nd = new boolean[ITEMS_INPUT2.length];
    private boolean[] mCheckedInput3rd = new boolean[ITEMS_INPUT3.length];
    private boolean[] mCheckedInput4th = new boolean[ITEMS_INPUT4.length];
    /**
     * Single-choice index into ITEMS_INPUT5, where -1 means nothing picked yet; it is written only
     * together with the field text "1 Selected".
     */
    private int mCheckedInput5th = -1;
    private boolean[] mCheckedInput6th = new boolean[ITEMS_INPUT6.length];

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_registration_3rd);

        // Views and mParams must be bound here before any listener below touches the fields; the
        // reset inside runs first, so restored state afterwards overwrites it rather than the
        // other way round.
        initializeVariables();
        // Restoring replaces the flag arrays created by the field initialisers with the ones saved
        // in onSaveInstanceState under "checked1st" to "checked6th"; field 5 comes back as its int
        // index.
        if (savedInstanceState != null) {
            mCheckedInput1st = savedInstanceState.getBooleanArray("checked1st");
            mCheckedInput2nd = savedInstanceState.getBooleanArray("checked2nd");
            mCheckedInput3rd = savedInstanceState.getBooleanArray("checked3rd");
            mCheckedInput4th = savedInstanceState.getBooleanArray("checked4th");
            mCheckedInput5th = savedInstanceState.getInt("checked5th");
            mCheckedInput6th = savedInstanceState.getBooleanArray("checked6th");
        }

        // finish() closes this screen without sending anything.
        findViewById(R.id.btn_back).setOnClickListener(view -> finish());
        // Nothing is sent unless every field passes validation; isFieldsFilled marks the first
        // empty field itself, so this handler has nothing else to do on failure.
        findViewById(R.id.btn_continue).setOnClickListener(view -> {
            if (isFieldsFilled()) {
                authenticate();
            }
        });

        // Removing the key listener keeps the field from being typed into, so its content can only
        // come from the dialog below.
        mInput1st.setKeyListener(null);
        // The dialog opens both on focus gain and on click because a tap on a field that is not
        // yet focused typically only gives it focus without a click; the focus listener covers
        // that first tap and the click listener covers later taps while focus stays on the field.
        mInput1st.setOnFocusChangeListener((view, focused) -> {
            if (focused) {
                // The soft keyboard may still appear when the EditText gets focus, so it is hidden
                // before the dialog is shown.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(mInput1st.getWindowToken(), 0);
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(Registration3rd.this);
                // The listener writes each toggle straight into mCheckedInput1st, the same array
                // passed as the initial state, so the flags change as boxes are ticked, before any
                // button is pressed.
                builder.setMultiChoiceItems(ITEMS_INPUT1, mCheckedInput1st, (dialogInterface, which, isChecked) -> mCheckedInput1st[which] = isChecked);

                builder.setNegativeButton("Cancel", null);
                // On Select the checked flags are counted, e.g. flags at indexes 0 and 2
                // (Architect, Manager) give "2 Selected"; with none checked the text becomes "" so
                // validation treats the field as empty again.
                builder.setPositiveButton("Select", (dialogInterface, which) -> {
                    List<String> selectedItems = new ArrayList<>();
                    for (int i = 0; i < mCheckedInput1st.length; i++) {
                        if (mCheckedInput1st[i]) {
                            selectedItems.add(ITEMS_INPUT1[i].toString());
                        }
                    }

                    mInput1st.setText(selectedItems.isEmpty() ? "" : selectedItems.size() + " Selected");
                });

                builder.setTitle("Select");
                builder.show();
            }
        });
        // Same dialog as the focus branch, for taps on a field that already has focus.
        mInput1st.setOnClickListener(view -> {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(mInput1st.getWindowToken(), 0);
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(Registration3rd.this);
            builder.setMultiChoiceItems(ITEMS_INPUT1, mCheckedInput1st, (dialogInterface, which, isChecked) -> mCheckedInput1st[which] = isChecked);

            builder.setNegativeButton("Cancel", null);
            builder.setPositiveButton("Select", (dialogInterface, which) -> {
                List<String> selectedItems = new ArrayList<>();
                for (int i = 0; i < mCheckedInput1st.length; i++) {
                    if (mCheckedInput1st[i]) {
                        selectedItems.add(ITEMS_INPUT1[i].toString());
                    }
                }

                mInput1st.setText(selectedItems.isEmpty() ? "" : selectedItems.size() + " Selected");
            });

            builder.setTitle("Select");
            builder.show();
        });

        // Fields 2, 3, 4 and 6 repeat the pattern of field 1 with their own label and flag arrays;
        // the index given to each multi-choice listener is a position in that field's own arrays.
        mInput2nd.setKeyListener(null);
        mInput2nd.setOnFocusChangeListener((view, focused) -> {
            if (focused) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(mInput2nd.getWindowToken(), 0);
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(Registration3rd.this);
                builder.setMultiChoiceItems(ITEMS_INPUT2, mCheckedInput2nd, (dialogInterface, which, isChecked) -> mCheckedInput2nd[which] = isChecked);

                builder.setNegativeButton("Cancel", null);
                builder.setPositiveButton("Select", (dialogInterface, which) -> {
                    List<String> selectedItems = new ArrayList<>();
                    for (int i = 0; i < mCheckedInput2nd.length; i++) {
                        if (mCheckedInput2nd[i]) {
                            selectedItems.add(ITEMS_INPUT2[i].toString());
                        }
                    }

                    mInput2nd.setText(selectedItems.isEmpty() ? "" : selectedItems.size() + " Selected");
                });

                builder.setTitle("Select");
                builder.show();
            }
        });
        mInput2nd.setOnClickListener(view -> {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(mInput2nd.getWindowToken(), 0);
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(Registration3rd.this);
            builder.setMultiChoiceItems(ITEMS_INPUT2, mCheckedInput2nd, (dialogInterface, which, isChecked) -> mCheckedInput2nd[which] = isChecked);

            builder.setNegativeButton("Cancel", null);
            builder.setPositiveButton("Select", (dialogInterface, which) -> {
                List<String> selectedItems = new ArrayList<>();
                for (int i = 0; i < mCheckedInput2nd.length; i++) {
                    if (mCheckedInput2nd[i]) {
                        selectedItems.add(ITEMS_INPUT2[i].toString());
                    }
                }

                mInput2nd.setText(selectedItems.isEmpty() ? "" : selectedItems.size() + " Selected");
            });

            builder.setTitle("Select");
            builder.show();
        });

        mInput3rd.setKeyListener(null);
        mInput3rd.setOnFocusChangeListener((view, focused) -> {
            if (focused) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(mInput3rd.getWindowToken(), 0);
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(Registration3rd.this);
                builder.setMultiChoiceItems(ITEMS_INPUT3, mCheckedInput3rd, (dialogInterface, which, isChecked) -> mCheckedInput3rd[which] = isChecked);

                builder.setNegativeButton("Cancel", null);
                builder.setPositiveButton("Select", (dialogInterface, which) -> {
                    List<String> selectedItems = new ArrayList<>();
                    for (int i = 0; i < mCheckedInput3rd.length; i++) {
                        if (mCheckedInput3rd[i]) {
                            selectedItems.add(ITEMS_INPUT3[i].toString());
                        }
                    }

                    mInput3rd.setText(selectedItems.isEmpty() ? "" : selectedItems.size() + " Selected");
                });

                builder.setTitle("Select");
                builder.show();
            }
        });
        mInput3rd.setOnClickListener(view -> {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(mInput3rd.getWindowToken(), 0);
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(Registration3rd.this);
            builder.setMultiChoiceItems(ITEMS_INPUT3, mCheckedInput3rd, (dialogInterface, which, isChecked) -> mCheckedInput3rd[which] = isChecked);

            builder.setNegativeButton("Cancel", null);
            builder.setPositiveButton("Select", (dialogInterface, which) -> {
                List<String> selectedItems = new ArrayList<>();
                for (int i = 0; i < mCheckedInput3rd.length; i++) {
                    if (mCheckedInput3rd[i]) {
                        selectedItems.add(ITEMS_INPUT3[i].toString());
                    }
                }

                mInput3rd.setText(selectedItems.isEmpty() ? "" : selectedItems.size() + " Selected");
            });

            builder.setTitle("Select");
            builder.show();
        });

        mInput4th.setKeyListener(null);
        mInput4th.setOnFocusChangeListener((view, focused) -> {
            if (focused) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(mInput4th.getWindowToken(), 0);
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(Registration3rd.this);
                builder.setMultiChoiceItems(ITEMS_INPUT4, mCheckedInput4th, (dialogInterface, which, isChecked) -> mCheckedInput4th[which] = isChecked);

                builder.setNegativeButton("Cancel", null);
                builder.setPositiveButton("Select", (dialogInterface, which) -> {
                    List<String> selectedItems = new ArrayList<>();
                    for (int i = 0; i < mCheckedInput4th.length; i++) {
                        if (mCheckedInput4th[i]) {
                            selectedItems.add(ITEMS_INPUT4[i].toString());
                        }
                    }

                    mInput4th.setText(selectedItems.isEmpty() ? "" : selectedItems.size() + " Selected");
                });

                builder.setTitle("Select");
                builder.show();
            }
        });
        mInput4th.setOnClickListener(view -> {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(mInput4th.getWindowToken(), 0);
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(Registration3rd.this);
            builder.setMultiChoiceItems(ITEMS_INPUT4, mCheckedInput4th, (dialogInterface, which, isChecked) -> mCheckedInput4th[which] = isChecked);

            builder.setNegativeButton("Cancel", null);
            builder.setPositiveButton("Select", (dialogInterface, which) -> {
                List<String> selectedItems = new ArrayList<>();
                for (int i = 0; i < mCheckedInput4th.length; i++) {
                    if (mCheckedInput4th[i]) {
                        selectedItems.add(ITEMS_INPUT4[i].toString());
                    }
                }

                mInput4th.setText(selectedItems.isEmpty() ? "" : selectedItems.size() + " Selected");
            });

            builder.setTitle("Select");
            builder.show();
        });

        // Field 5 is single-choice: it uses a plain item list with no checked state, so reopening
        // the dialog does not mark the previous pick.
        mInput5th.setKeyListener(null);
        mInput5th.setOnFocusChangeListener((view, focused) -> {
            if (focused) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(mInput5th.getWindowToken(), 0);
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(Registration3rd.this);
                // A tap on a row picks it at once: i is the row index, e.g. tapping "Specifier"
                // stores 1, and the text is always "1 Selected" since only one role can be held.
                builder.setItems(ITEMS_INPUT5, (dialogInterface, i) -> {
                    mInput5th.setText("1 Selected");
                    mCheckedInput5th = i;

                    // Rows set with setItems have no Select button, so the handler closes the
                    // dialog itself after storing the choice.
                    dialogInterface.dismiss();
                });

                builder.setNegativeButton("Cancel", null);

                builder.setTitle("Select");
                builder.show();
            }
        });
        // Click path for field 5, building the same single-choice list as its focus branch.
        mInput5th.setOnClickListener(view -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(Registration3rd.this);
            builder.setItems(ITEMS_INPUT5, (dialogInterface, i) -> {
                mInput5th.setText("1 Selected");
                mCheckedInput5th = i;

                dialogInterface.dismiss();
            });

            builder.setNegativeButton("Cancel", null);

            builder.setTitle("Select");
            builder.show();
        });

        mInput6th.setKeyListener(null);
        mInput6th.setOnFocusChangeListener((view, focused) -> {
            if (focused) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(mInput6th.getWindowToken(), 0);
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(Registration3rd.this);
                builder.setMultiChoiceItems(ITEMS_INPUT6, mCheckedInput6th, (dialogInterface, which, isChecked) -> mCheckedInput6th[which] = isChecked);

                builder.setNegativeButton("Cancel", null);
                builder.setPositiveButton("Select", (dialogInterface, which) -> {
                    List<String> selectedItems = new ArrayList<>();
                    for (int i = 0; i < mCheckedInput6th.length; i++) {
                        if (mCheckedInput6th[i]) {
                            selectedItems.add(ITEMS_INPUT6[i].toString());
                        }
                    }

                    mInput6th.setText(selectedItems.isEmpty() ? "" : selectedItems.size() + " Selected");
                });

                builder.setTitle("Select");
                builder.show();
            }
        });
        mInput6th.setOnClickListener(view -> {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(mInput6th.getWindowToken(), 0);
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(Registration3rd.this);
            builder.setMultiChoiceItems(ITEMS_INPUT6, mCheckedInput6th, (dialogInterface, which, isChecked) -> mCheckedInput6th[which] = isChecked);

            builder.setNegativeButton("Cancel", null);
            builder.setPositiveButton("Select", (dialogInterface, which) -> {
                List<String> selectedItems = new ArrayList<>();
                for (int i = 0; i < mCheckedInput6th.length; i++) {
                    if (mCheckedInput6th[i]) {
                        selectedItems.add(ITEMS_INPUT6[i].toString());
                    }
                }

                mInput6th.setText(selectedItems.isEmpty() ? "" : selectedItems.size() + " Selected");
            });

            builder.setTitle("Select");
            builder.show();
        });
    }

    /**
     * Saves only the choice state; the field texts are left to the views. The keys must match
     * those read back in onCreate.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBooleanArray("checked1st", mCheckedInput1st);
        outState.putBooleanArray("checked2nd", mCheckedInput2nd);
        outState.putBooleanArray("checked3rd", mCheckedInput3rd);
        outState.putBooleanArray("checked4th", mCheckedInput4th);
        outState.putInt("checked5th", mCheckedInput5th);
        outState.putBooleanArray("checked6th", mCheckedInput6th);
    }

    /**
     * Binds the six fields and loads mParams; onCreate must call it before registering listeners,
     * since they dereference these fields.
     */
    private void initializeVariables() {
        mInput1st = findViewById(R.id.input_1st);
        mInput2nd = findViewById(R.id.input_2nd);
        mInput3rd = findViewById(R.id.input_3rd);
        mInput4th = findViewById(R.id.input_4th);
        mInput5th = findViewById(R.id.input_5th);
        mInput6th = findViewById(R.id.input_6th);

        // Java already fills new boolean arrays with false, so these loops leave every option
        // unchecked; any saved selection is applied after this method returns.
        for (int i = 0; i < mCheckedInput1st.length; i++) {
            mCheckedInput1st[i] = false;
        }
        for (int i = 0; i < mCheckedInput2nd.length; i++) {
            mCheckedInput2nd[i] = false;
        }
        for (int i = 0; i < mCheckedInput3rd.length; i++) {
            mCheckedInput3rd[i] = false;
        }
        for (int i = 0; i < mCheckedInput4th.length; i++) {
            mCheckedInput4th[i] = false;
        }
        for (int i = 0; i < mCheckedInput6th.length; i++) {
            mCheckedInput6th[i] = false;
        }

        // The cast expects a HashMap<String, String> stored as a Serializable under "params", and
        // getExtras() is used directly, so the activity must be started with extras present.
        mParams = (HashMap<String, String>) getIntent().getExtras().getSerializable("params");
    }

    /**
     * Shows the loading dialog, then posts the JSON body from generateParams to the visitor
     * sign-up endpoint; APIHelper supplies only the host part, since the scheme and path are added
     * here.
     */
    private void authenticate() {
        showLoadingDialog();

        // Ion runs the request asynchronously; the callback receives either an exception e or the
        // response body as the string s.
        Ion.with(Registration3rd.this)
                .load("https://" + APIHelper.with(Registration3rd.this).getVisitorUrl() + "/api/visitors/signup?using=mobile")
                .setJsonObjectBody(generateParams())
                .asString()
                .setCallback((e, s) -> {
                    // The loading dialog is closed first so every outcome below leaves the screen
                    // interactive; on success login runs without opening a loading dialog of its
                    // own.
                    dismissDialog();
                    if (e == null) {
                        try {
                            JSONObject jsonObject = new JSONObject(s);
                            // A "message" key in the reply is treated as a refusal and its text is
                            // shown; any other JSON object counts as success. A body that is not a
                            // JSON object lands in the catch with a generic message.
                            if (jsonObject.has("message")) {
                                showDialog("Ooops!", jsonObject.getString("message"));
                            } else {
                                login();
                            }
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                            showDialog("Ooops!", "An error occurred. Please try again!");
                        }
                    } else {
                        // e is non-null when the request itself fails, for example with no
                        // connection; its text is appended to the dialog message.
                        showDialog("Ooops!", "An error occured. Please try again. Exception: " + e.toString());
                    }
                });
    }

    /**
     * Signs in with the same email and password just registered, sent as form fields rather than
     * JSON, so the new account goes straight on to the main screen.
     */
    private void login() {
        Ion.with(Registration3rd.this)
                .load("https://" + APIHelper.with(Registration3rd.this).getVisitorUrl() + "/api/visitors/login")
                .setBodyParameter("email", mParams.get("email"))
                .setBodyParameter("password", mParams.get("password"))
                .asString()
                .setCallback((e, s) -> {
                    dismissDialog();
                    if (e == null) {
                        try {
                            JSONObject jsonObject = new JSONObject(s);
                            // The whole login reply object is handed to UserHelper, which keeps it
                            // as the guest user; a reply that is not a JSON object skips
                            // navigation and shows the error dialog.
                            UserHelper.with(Registration3rd.this).setGuestUser(jsonObject);
                            startActivity(new Intent(Registration3rd.this, Main.class));
                            // finishAffinity closes this activity and the ones below it in the
                            // same task, so Back from Main does not return to the registration
                            // screens.
                            finishAffinity();
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                            showDialog("Ooops!", "An error occurred. Please try again!");
                        }
                    } else {
                        showDialog("Ooops!", "An error occurred. Please try again!");
                    }
                });
    }

    /**
     * Checks fields in order 1 to 6 and stops at the first empty one, marking only that field;
     * e.g. with fields 2 and 4 empty, only field 2 shows the error and the user must press
     * Continue again to see field 4's.
     */
    private boolean isFieldsFilled() {
        if (mInput1st.getText().toString().isEmpty()) {
            mInput1st.setError("This field is required!");
            return false;
        }

        if (mInput2nd.getText().toString().isEmpty()) {
            mInput2nd.setError("This field is required!");
            return false;
        }

        if (mInput3rd.getText().toString().isEmpty()) {
            mInput3rd.setError("This field is required!");
            return false;
        }

        if (mInput4th.getText().toString().isEmpty()) {
            mInput4th.setError("This field is required!");
            return false;
        }

        if (mInput5th.getText().toString().isEmpty()) {
            mInput5th.setError("This field is required!");
            return false;
        }

        if (mInput6th.getText().toString().isEmpty()) {
            mInput6th.setError("This field is required!");
            return false;
        }

        // Reaching here means every field shows a count, which for field 5 also means its dialog
        // has set mCheckedInput5th.
        return true;
    }

    /**
     * Builds the sign-up body: the scalar entries come from mParams under the same key names, and
     * each survey answer becomes a JSON array of the checked labels in label-array order.
     */
    private JsonObject generateParams() {
        JsonObject jsonObject = new JsonObject();
        // A key absent from mParams yields null here, which Gson's addProperty stores as a JSON
        // null property.
        jsonObject.addProperty("email", mParams.get("email"));
        jsonObject.addProperty("password", mParams.get("password"));
        jsonObject.addProperty("firstName", mParams.get("firstName"));
        jsonObject.addProperty("middleName", mParams.get("middleName"));
        jsonObject.addProperty("lastName", mParams.get("lastName"));
        jsonObject.addProperty("mobileNumber", mParams.get("mobileNumber"));
        jsonObject.addProperty("companyName", mParams.get("companyName"));
        jsonObject.addProperty("position", mParams.get("position"));
        jsonObject.addProperty("telNumber", mParams.get("telNumber"));
        jsonObject.addProperty("faxNumber", mParams.get("faxNumber"));
        jsonObject.addProperty("ageRange", mParams.get("ageRange"));
        jsonObject.addProperty("type", mParams.get("type"));

        // Example: flags true at indexes 0 and 10 give ["Architect","Others"]; the array reflects
        // the flags at submit time, not the count shown in the field.
        JsonArray array1 = new JsonArray();
        for (int i = 0; i < mCheckedInput1st.length; i++) {
            if (mCheckedInput1st[i]) {
                array1.add(new JsonPrimitive(ITEMS_INPUT1[i].toString()));
            }
        }

        JsonArray array2 = new JsonArray();
        for (int i = 0; i < mCheckedInput2nd.length; i++) {
            if (mCheckedInput2nd[i]) {
                array2.add(new JsonPrimitive(ITEMS_INPUT2[i].toString()));
            }
        }

        JsonArray array3 = new JsonArray();
        for (int i = 0; i < mCheckedInput3rd.length; i++) {
            if (mCheckedInput3rd[i]) {
                array3.add(new JsonPrimitive(ITEMS_INPUT3[i].toString()));
            }
        }

        JsonArray array4 = new JsonArray();
        for (int i = 0; i < mCheckedInput4th.length; i++) {
            if (mCheckedInput4th[i]) {
                array4.add(new JsonPrimitive(ITEMS_INPUT4[i].toString()));
            }
        }

        // Field 5 always yields a one-element array so purchasingRole has the same array shape as
        // the other answers, e.g. index 3 gives ["Information Gatherer"].
        JsonArray array5 = new JsonArray();
        // Index -1 would throw here, so this relies on isFieldsFilled having passed; the only
        // caller path runs through the Continue handler.
        array5.add(new JsonPrimitive(ITEMS_INPUT5[mCheckedInput5th].toString()));

        JsonArray array6 = new JsonArray();
        for (int i = 0; i < mCheckedInput6th.length; i++) {
            if (mCheckedInput6th[i]) {
                array6.add(new JsonPrimitive(ITEMS_INPUT6[i].toString()));
            }
        }

        // Key names map the answers: field 1 jobFunction, 2 businessIndustry, 3 productInterest, 4
        // purpose, 5 purchasingRole, 6 advertise.
        jsonObject.add("jobFunction", array1);
        jsonObject.add("businessIndustry", array2);
        jsonObject.add("productInterest", array3);
        jsonObject.add("purpose", array4);
        jsonObject.add("purchasingRole", array5);
        jsonObject.add("advertise", array6);

        return jsonObject;
    }
}
