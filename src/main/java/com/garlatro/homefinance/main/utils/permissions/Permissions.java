/*
 * Asks for write access to external storage for backups and switches backups on or off according
 * to the answer to that request.
 */
package com.garlatro.homefinance.main.utils.permissions;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.garlatro.homefinance.main.AppContext;
import com.garlatro.homefinance.main.utils.UpdateData;

class Permissions implements ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * Request codes identify which request a permission result belongs to.
     */
    private static final int MY_PERMISSIONS_REQUEST_WRITE_EXCEL = 54654;
    private static final int MY_PERMISSIONS_REQUEST_WRITE_BACKUP = 56231;

    public static void checkPermissionsWriteBackup(Activity activity) {
        if (ContextCompat.checkSelfPermission(AppContext.get(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    MY_PERMISSIONS_REQUEST_WRITE_BACKUP);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_WRITE_BACKUP: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    UpdateData.enableBackups();
                } else {
                    UpdateData.disableBackups();
                }
            }
        }
    }


}
