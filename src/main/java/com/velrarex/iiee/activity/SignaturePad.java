/*
 * Lets the user sign on a pad and saves the drawing as a PNG in the app's private files. Save and
 * Clear stay disabled until the pad reports a signature and are disabled again when it is cleared.
 * save writes the file and returns RESULT_OK with the file name; back returns RESULT_CANCELED with
 * no data.
 */
package com.velrarex.iiee.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.velrarex.iiee.R;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Draws a signature and hands back, as the "signature" extra, the name of the private PNG file it is saved to.
 */
public class SignaturePad extends Base {

    /**
     * A fixed name, so each save overwrites the previous signature.
     */
    private static final String FILE_NAME = "signature.png";

    private com.github.gcacace.signaturepad.views.SignaturePad mSignaturePad;
    private View mButtonSave;
    private View mButtonClear;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_signature_pad);

        ((TextView) findViewById(R.id.text_title)).setText("Signature Pad");

        mSignaturePad = findViewById(R.id.signature_pad);
        mButtonSave = findViewById(R.id.btn_save);
        mButtonClear = findViewById(R.id.btn_clear);
        // Both buttons start disabled; onSigned enables them.
        mButtonSave.setEnabled(false);
        mButtonClear.setEnabled(false);

        mSignaturePad.setOnSignedListener(new com.github.gcacace.signaturepad.views.SignaturePad.OnSignedListener() {
            @Override
            public void onStartSigning() {
            }

            @Override
            public void onSigned() {
                mButtonSave.setEnabled(true);
                mButtonClear.setEnabled(true);
            }

            @Override
            public void onClear() {
                // Also fires after the Clear button calls mSignaturePad.clear(), which disables
                // both buttons again.
                mButtonSave.setEnabled(false);
                mButtonClear.setEnabled(false);
            }
        });

        mButtonClear.setOnClickListener(view -> mSignaturePad.clear());
        mButtonSave.setOnClickListener(view -> save());
        findViewById(R.id.btn_back).setOnClickListener(view -> {
            setResult(RESULT_CANCELED);
            finish();
        });
    }

    private void save() {
        // Covers a save reached while the pad is empty.
        if (mSignaturePad.isEmpty()) {
            showDialog("Ooops!", "Please sign first");
            return;
        }

        Bitmap bitmap = mSignaturePad.getSignatureBitmap();
        try {
            // The file goes in the app's private files directory; a caller reads it back with
            // openFileInput and the returned name.
            FileOutputStream fos = openFileOutput(FILE_NAME, MODE_PRIVATE);
            // PNG is lossless, so the quality value of 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();

            Intent intent = new Intent();
            // The extra carries only the file name, not a path.
            intent.putExtra("signature", FILE_NAME);
            setResult(RESULT_OK, intent);
            finish();
        } catch (IOException e) {
            e.printStackTrace();
            // The activity stays open after a failed write so the user can try again.
            showDialog("Ooops!", "An error occurred. Please try again!");
        }
    }
}
