/*
 * Displays the about screen's fixed layout and offers one action, a back button that closes it;
 * the dialog helpers inherited from Base go unused here.
 */
package com.velrarex.iiee.activity;

import android.os.Bundle;

import com.velrarex.iiee.R;

public class AboutUs extends Base {

    // TODO ========================================================================================
    // TODO        ANDROID
    // TODO ========================================================================================

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_about_us);

        // finish() removes this activity from the back stack, so the user lands on whichever
        // screen launched it.
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
    }
    // TODO ========================================================================================
    // TODO        ANDROID
    // TODO ========================================================================================
}
