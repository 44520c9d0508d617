/*
 * Shows the splash layout for two seconds and then opens Login. Each onResume first runs
 * checkVersion, then posts the delayed launch on mHandler. onPause removes every pending callback,
 * so the launch fires only if the screen stays in the foreground for the whole delay. Permission
 * results are forwarded to EasyPermissions, whose two callbacks here do nothing.
 */
package com.velrarex.iiee.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;

import com.velrarex.iiee.R;
import com.velrarex.iiee.helper.UserHelper;

import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

public class Splash extends Base implements EasyPermissions.PermissionCallbacks{

    /**
     * A single handler for the activity lets onPause cancel exactly what onResume posted.
     */
    private final Handler mHandler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_splash);

        // This flag lets the window extend past the screen's normal layout limits.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    }

    private void checkVersion() {     
        // When isFirstRun returns false, the user is logged out and the flag is set with 1; this
        // check runs on every resume.
        if (!UserHelper.with(this).isFirstRun()) {
            UserHelper.with(this).logout();
            UserHelper.with(this).setFirstRun(1);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        checkVersion();

        // Every onResume posts the delayed launch; onPause cancels a pending one.
        mHandler.postDelayed(()-> {
            startActivity(new Intent(this, Login.class));
            // finish drops the splash from the back stack, so Back pressed in Login does not
            // return here.
            finish();
        }, 2000);
    }

    @Override
    public void onPause() {
        super.onPause();
        // A null token removes every callback and message on this handler, including the pending
        // launch.
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();


    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding lets EasyPermissions call onPermissionsGranted or onPermissionsDenied on this
        // activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> list) {

    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> list) {

    }
}
