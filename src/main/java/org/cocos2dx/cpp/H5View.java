/*
 * Holds the user on this screen until WRITE_EXTERNAL_STORAGE is granted, with EasyPermissions
 * handling the requests. onCreate shows the h5view layout and calls requiresPermission, which
 * either starts AppActivity at once or asks for the permission. A grant reruns requiresPermission
 * through @AfterPermissionGranted. An ordinary denial asks again, and a permanent denial opens the
 * app settings screen; returning from it rechecks. Back presses are swallowed, so granting the
 * permission is the only way forward.
 */
package org.cocos2dx.cpp;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;

import java.util.List;

import pool.ball.pool.R;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class H5View extends Activity implements EasyPermissions.PermissionCallbacks {
    /**
     * This code must be the same in the request, the annotation and the settings round trip, or
     * the annotated method is not rerun after a grant.
     */
    private static final int RC_WRITE_EXTERNAL_STORAGE = 1000;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.h5view);
        requiresPermission();
    }

    /**
     * finish() takes this screen off the back stack, so pressing back in AppActivity does not
     * return here.
     */
    public void jump() {
        Intent intent = new Intent(this, AppActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Without this forwarding, EasyPermissions would never reach onPermissionsGranted,
        // onPermissionsDenied or the annotated method.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Forward results to EasyPermissions
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @AfterPermissionGranted(RC_WRITE_EXTERNAL_STORAGE)
    private void requiresPermission() {
        String[] perms = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
        if (EasyPermissions.hasPermissions(this, perms)) {
            // Already have permission, do the thing
            jump();
        } else {
            // Do not have permissions, request them now
            EasyPermissions.requestPermissions(this, "This application cannot run properly without the permissions.",
                    RC_WRITE_EXTERNAL_STORAGE, perms);
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {  // 选择了不在提示按钮时
            new AppSettingsDialog.Builder(this).build().show();
        } else { // 如果没有全部允许，再次申请
            requiresPermission();
        }
    }

    /**
     * Left empty because the annotated requiresPermission already handles a grant by calling jump.
     */
    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode){
            case AppSettingsDialog.DEFAULT_SETTINGS_REQ_CODE: // 从应用权限设置页面返回
                requiresPermission(); // 再次校验权限
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // 禁止退出授权
    }
}
