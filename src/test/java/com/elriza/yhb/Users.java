package com.elriza.yhb;

import android.content.Context;

import backend.Backend;

import org.robolectric.RuntimeEnvironment;

/** Test set-up: a user who has logged in, stored the way the login and gesture screens store it. */
final class Users {

    static final String PHONE = "13800138000";
    static final String PASSWORD = "abc123";

    private Users() {
    }

    /** Registers PHONE on the server and writes the "loginInfo" preferences; returns the userId. */
    static String loggedIn() {
        String[] session = Backend.user(PHONE, PASSWORD);
        RuntimeEnvironment.getApplication().getSharedPreferences("loginInfo", Context.MODE_PRIVATE).edit()
                .putString("userId", session[0]).putString("token", session[1]).putString("phone", PHONE)
                .putBoolean("isLogin", true).commit();
        return session[0];
    }
}
