/*
 * Groups two custom permission name strings as constants in a nested holder class.
 */
package com.elriza.yhb;

public final class AppPermissions {

    public static final class PermissionNames {
        public static final String FUIOU_PAY_PERMISSION = "com.fuiou.permission.FUIOU_PAY";
        public static final String JPUSH_MESSAGE_PERMISSION = "com.elriza.yhb.permission.JPUSH_MESSAGE";
    }

}
