/*
 * Gives each screen one shared dialog slot, used for a blocking loading indicator or a titled
 * message with a Close button; every show call dismisses the slot's current dialog before building
 * a new one.
 */
package com.velrarex.iiee.activity;

import androidx.appcompat.app.AppCompatActivity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;

public class Base extends AppCompatActivity {

	// TODO ========================================================================================
	// TODO        VARIABLES
	// TODO ========================================================================================
	private MaterialDialog      mDialog;
	// TODO ========================================================================================
	// TODO        VARIABLES
	// TODO ========================================================================================
	
	public void showLoadingDialog() {
		dismissDialog();
		// Not cancelable, so only dismissDialog closes it; progress(true, 0) draws an
		// indeterminate bar.
		mDialog = new MaterialDialog.Builder(this)
				.title("Loading")
				.content("Please wait")
				.cancelable(false)
				.theme(Theme.DARK)
				.progress(true, 0)
				.build();
		mDialog.show();
	}

	public MaterialDialog showDialog(String title, String message) {
		dismissDialog();
		mDialog = new MaterialDialog.Builder(this)
				.title(title)
				.content(message)
				.theme(Theme.DARK)
				.positiveText("Close")
				.build();
		mDialog.show();
		return mDialog;
	}
	
	public void dismissDialog() {
		// The null check covers calls made before any dialog was shown; the field keeps its last
		// dialog after dismissal.
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
	}
}
