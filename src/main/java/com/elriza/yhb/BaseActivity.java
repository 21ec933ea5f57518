package com.elriza.yhb;

/**
 * The registration screens' base activity: the app's base activity (PermissionActivity) under the
 * name those screens use.
 */
public class BaseActivity extends PermissionActivity {
}
