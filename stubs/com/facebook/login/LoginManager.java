// Stand-in for the Facebook SDK's login manager: it opens a sign-in screen for a result.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {
    public static final int REQUEST_CODE = 64206;
    private static final LoginManager instance = new LoginManager();
    private String defaultAudience;
    private String loginBehavior;

    public static LoginManager getInstance() {
        return instance;
    }

    public String getDefaultAudience() {
        return defaultAudience;
    }

    /**
     * Takes a plain String in this stub, unlike the Facebook SDK, whose LoginManager takes a
     * DefaultAudience value.
     */
    public void setDefaultAudience(String defaultAudience) {
        this.defaultAudience = defaultAudience;
    }

    public String getLoginBehavior() {
        return loginBehavior;
    }

    public void setLoginBehavior(String loginBehavior) {
        this.loginBehavior = loginBehavior;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.loginCallback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        activity.startActivityForResult(new Intent("com.facebook.LOGIN")
                .putStringArrayListExtra("permissions", new ArrayList<>(permissions)), REQUEST_CODE);
    }
}
