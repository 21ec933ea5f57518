/*
 * Base activity that runs the runtime permission flow and page analytics for its subclasses. A
 * subclass calls requestPermissionsWithRationale with permissions, a request code and a message.
 * If all are already granted, onPermissionGranted runs at once; otherwise the still-needed ones
 * are requested from the system. onRequestPermissionsResult then calls onPermissionGranted or
 * onPermissionDenied, and on denial shows a dialog that can open the app's system settings page.
 * The latest request code and message are kept in fields shared by these steps, so only the result
 * of the most recent request is handled.
 */
package com.elriza.yhb;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class PermissionActivity extends AppCompatActivity {
    /**
     * Code of the most recent request, replaced on every requestPermissionsWithRationale call;
     * results carrying any other code are ignored.
     */
    private int requestCode = 153;
    /**
     * Text for the settings dialog shown after a denial; each request replaces it with its own
     * message.
     */
    private String rationaleMessage ="该功能缺少必要权限，请前往授予权限";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reported in pair with onPause below, so every subclass gets page tracking without extra
        // code.
        MobclickAgent.onResume(this);
    }


    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }


    @Override
    public Resources getResources() {
        // Applies a freshly defaulted Configuration to the shared Resources on every lookup, so
        // settings such as font scale are reset to defaults before any resource is read.
        Resources res = super.getResources();
        Configuration config = new Configuration();
        config.setToDefaults();
        res.updateConfiguration(config, res.getDisplayMetrics());
        return res;
    }

    /**
     * Stores the code and message first, because both the immediate-grant path and the later
     * result callback read them from the fields.
     */
    public void requestPermissionsWithRationale(String[] requestPermissions, int requestCode,
                                                String rationaleMessage) {
        this.rationaleMessage = rationaleMessage;
        this.requestCode = requestCode;
        if (checkPermissionsGranted(requestPermissions)) {
            // 已经授权
            onPermissionGranted(this.requestCode);
        } else {
            List<String> list = filterDeniedPermissions(requestPermissions);
            ActivityCompat.requestPermissions(this, list.toArray(new String[list.size()]),
                    this.requestCode);
        }
    }

    private boolean checkPermissionsGranted(String[] permissions) {
        // Below API 23 permissions are granted at install time, so the loop is skipped and true is
        // returned; on newer versions one missing permission is enough for false. An empty array
        // also yields true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Keeps a permission when it is not granted or the system asks for a rationale, so the system
     * dialog lists only what is still needed. Only reached on API 23+, since
     * checkPermissionsGranted returns true earlier.
     */
    private List<String> filterDeniedPermissions(String[] requestPermissions) {
        List<String> list = new ArrayList<>();
        for (String permission : requestPermissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                list.add(permission);
            }
        }
        return list;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results for any other request code fall through without calling either hook.
        if (requestCode == this.requestCode) {
            if (allResultsGranted(grantResults)) {
                // 授权成功
                onPermissionGranted(this.requestCode);
            } else {
                // 授权失败
                onPermissionDenied(this.requestCode);
                // Runs after the denied hook, so a subclass reacts first and the user is then
                // offered the settings page.
                showPermissionRationale();
            }
        }
    }

    /**
     * An empty array yields false, so a request that returns no results counts as denied.
     */
    private boolean allResultsGranted(int[] grantResults) {
        if (grantResults.length == 0) {
            return false;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Cancel only closes the dialog; the positive button opens the app's settings page, where the
     * user can grant the permission by hand.
     */
    private void showPermissionRationale() {
        new AlertDialog.Builder(this).setTitle("权限获取")
                .setMessage(this.rationaleMessage)
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setPositiveButton("前往设置", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openAppSettings();
                    }
                })
                .show();
    }

    private void openAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package: URI selects this app's own details page in system settings.
        intent.setData(Uri.parse("package:" + getPackageName()));
        startActivity(intent);
    }

    /**
     * Empty hook for subclasses, called both when permissions were already held and when the user
     * grants them.
     */
    public void onPermissionGranted(int requestCode) {
    }

    /**
     * Empty hook for subclasses; the settings dialog is shown right after it.
     */
    public void onPermissionDenied(int requestCode) {
    }

}
