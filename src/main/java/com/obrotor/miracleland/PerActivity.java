/*
 * Acts as a launcher gate that asks for storage and phone-state permissions on API 23 and above,
 * then starts MainActivity and finishes itself. If every permission is already held, the
 * PermissionUtils callback starts MainActivity at once. Otherwise the system dialog's answer
 * returns through onRequestPermissionsResult, where any denial shows a toast and closes the app
 * instead.
 */
package com.obrotor.miracleland;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.widget.Toast;

public class PerActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * Request code for the permission request; onRequestPermissionsResult does not check it.
     */
    private final int REQUEST_CODE_PERMISSIONS = 2;

    private final String[] PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE,
    };


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Permissions are requested only on API 23 and above; older devices start MainActivity
        // directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PermissionUtils.checkAndRequestMorePermissions(this, PERMISSIONS,
                    REQUEST_CODE_PERMISSIONS, new PermissionUtils.PermissionRequestSuccessCallBack() {
                        @Override
                        public void onHasPermission() {
                            StartMainActivity();
                        }
                    });
        } else {
            StartMainActivity();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        CheckPermissionResult(permissions, grantResults);
    }

    /**
     * Walks grants alongside pers, and the first entry not granted ends the activity; with empty
     * arrays, as when the request is interrupted, the loop does not run and MainActivity starts.
     */
    public void CheckPermissionResult(String[] pers, int[] grants) {
        int len = pers.length;

        for (int i = 0; i < len; i++) {
            int granted = grants[i];
            if (granted != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "The permission request is rejected, " +
                        "please go to the \"Settings\" interface to open", Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
        }

        //权限已允许,根据业务分发跳转逻辑
        StartMainActivity();
    }

    private void StartMainActivity() {
        Intent i = new Intent();
        i.setClass(PerActivity.this, MainActivity.class);
        startActivity(i);
        // Finishing removes this gate from the back stack, so pressing Back in MainActivity does
        // not return here.
        finish();
    }

}
