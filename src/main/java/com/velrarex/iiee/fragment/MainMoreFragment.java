/*
 * Builds the profile and menu screen for the stored user. It reads the user through UserHelper,
 * fills the name, membership type and member ID labels, and renders the member number as a QR
 * code. The menu has four rows for non-visitors and three for visitors, and the click handler maps
 * positions by that row count. Logout clears the session, opens Login and closes the current
 * activity stack. Tapping the QR image shows a larger copy in a dialog.
 */
package com.velrarex.iiee.fragment;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.velrarex.iiee.R;
import com.velrarex.iiee.activity.AboutUs;
import com.velrarex.iiee.activity.ActivitySchedule;
import com.velrarex.iiee.activity.Login;
import com.velrarex.iiee.activity.SpeakerList;
import com.velrarex.iiee.adapter.MoreAdapter;
import com.velrarex.iiee.helper.UserHelper;
import com.velrarex.iiee.helper.ZxingHelper;
import com.velrarex.iiee.model.UserObject;
import com.google.zxing.common.BitMatrix;

import java.util.ArrayList;
import java.util.List;

public class MainMoreFragment extends Fragment {
    private ListView mListMenu;
    private UserObject mUserObject;
    
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main_more, container, false);
        // initializeVariables must come first, because it fills mUserObject, which is read below
        // for the labels and the QR code.
        initializeVariables(view);
        setupAdapter();

        // Four items means "Speakers" is listed first; otherwise every entry moves up by one
        mListMenu.setOnItemClickListener((parent, vi, position, id) -> {
            switch(position) {
                case 0:
                    // Example: a member sees Speakers, Activity Schedules, About Us and Logout
                    // (count 4), so position 0 opens SpeakerList. A visitor sees three rows, and
                    // position 0 opens ActivitySchedule instead.
                    if(mListMenu.getAdapter().getCount() == 4) {
                        startActivity(new Intent(vi.getContext(), SpeakerList.class));
                    } else {
                        startActivity(new Intent(vi.getContext(), ActivitySchedule.class));
                    }
                    break;
                case 1:
                    if(mListMenu.getAdapter().getCount() == 4) {
                        startActivity(new Intent(vi.getContext(), ActivitySchedule.class));
                    } else {
                        startActivity(new Intent(vi.getContext(), AboutUs.class));
                    }
                    break;
                case 2:
                    if(mListMenu.getAdapter().getCount() == 4) {
                        startActivity(new Intent(vi.getContext(), AboutUs.class));
                    } else {
                        // With three rows, position 2 is Logout. Confirming clears the stored
                        // session, starts Login and calls finishAffinity, so Back cannot return to
                        // the signed-in screens of this task.
                        new MaterialDialog.Builder(getContext())
                                .title("Logout?")
                                .content("Do you want to logout?")
                                .positiveText("Logout")
                                .negativeText("Cancel")
                                .onPositive((dialog, which) -> {
                                    UserHelper.with(getContext()).logout();
                                    startActivity(new Intent(getContext(), Login.class));
                                    getActivity().finishAffinity();
                                }).show();
                    }
                    break;
                // Only reachable with four rows, where the last row is Logout.
                case 3:
                    new MaterialDialog.Builder(getContext())
                            .title("Logout?")
                            .content("Do you want to logout?")
                            .positiveText("Logout")
                            .negativeText("Cancel")
                            .onPositive((dialog, which) -> {
                                UserHelper.with(getContext()).logout();
                                startActivity(new Intent(getContext(), Login.class));
                                getActivity().finishAffinity();
                            }).show();
                    break;
            }
        });

        ((TextView) view.findViewById(R.id.text_type)).setText(mUserObject.getMembershipType());
        ((TextView) view.findViewById(R.id.text_name)).setText(mUserObject.getFullname());
        ((TextView) view.findViewById(R.id.text_id)).setText("Member ID: " + mUserObject.getMemberNumber());
        ((ImageView) view.findViewById(R.id.img_qr)).setImageBitmap(generateQRCode(mUserObject.getMemberNumber()));
        // Tapping the small code opens showQRCodeDialog, which renders a new bitmap of the same
        // member number.
        view.findViewById(R.id.img_qr).setOnClickListener(v -> showQRCodeDialog());

        return view;
    }

    private void initializeVariables(View view) {
        mListMenu = (ListView) view.findViewById(R.id.list_menu);
        mUserObject = UserHelper.with(getContext()).getUser();
    }

    private void setupAdapter() {
        List<String> menus = new ArrayList<>();

        // Reads the user again instead of using mUserObject. Only the exact, case-sensitive type
        // "Visitor" drops Speakers; any other value gives four rows.
        if(!UserHelper.with(getContext()).getUser().getMembershipType().equals("Visitor")) {
            menus.add("Speakers");
        }
        menus.add("Activity Schedules");
        menus.add("About Us");

        menus.add("Logout");

        MoreAdapter adapter = new MoreAdapter(getContext(), menus);
        mListMenu.setAdapter(adapter);
    }

    private void showQRCodeDialog() {
        View view = getLayoutInflater().inflate(R.layout.dialog_qr, null);
        TextView code = view.findViewById(R.id.text_code);
        ImageView img = view.findViewById(R.id.img_qr);

        code.setText("Member Number: " + mUserObject.getMemberNumber());
        img.setImageBitmap(generateQRCode(mUserObject.getMemberNumber()));

        AlertDialog dialog = new AlertDialog.Builder(getContext()).create();
        // The window background is made transparent so only the inflated dialog_qr layout shows. A
        // tap anywhere on that layout dismisses the dialog.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setView(view);
        dialog.show();

        view.setOnClickListener(v -> {
            if(dialog.isShowing()) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Each axis is scaled by target size over source size, e.g. 450 / 500 = 0.9. Note that the
     * arguments come height first, then width.
     */
    public Bitmap getResizedBitmap(Bitmap bm, int newHeight, int newWidth) {
        int width = bm.getWidth();
        int height = bm.getHeight();

        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;

        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);

        Bitmap resizedBitmap = Bitmap.createBitmap(
                bm, 0, 0, width, height, matrix, false);
        return resizedBitmap;
    }

    private Bitmap generateQRCode(String Value) {
        // Asks ZxingHelper for a 500 by 500 matrix, but the loops use the matrix's own width and
        // height, so whatever size comes back is painted in full. Set modules are drawn black and
        // the rest white, and the bitmap is then scaled to 450 by 450.
        BitMatrix bitMatrix = ZxingHelper.generateQRCode(Value, 500, 500);
        int height = bitMatrix.getHeight();
        int width = bitMatrix.getWidth();
        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);

        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                bmp.setPixel(x, y, bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        return getResizedBitmap(bmp, 450, 450);
    }
}
