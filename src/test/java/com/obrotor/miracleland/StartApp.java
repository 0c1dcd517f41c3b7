/*
 * Runs the whole start-up path once with Robolectric and streams the log to standard output. It
 * binds BillingServiceStandIn, launches PerActivity from the package's launch intent, then grants
 * whatever PerActivity asked for and answers its request. Finally it builds MainActivity from the
 * intent the launcher started.
 */
package com.obrotor.miracleland;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.android.vending.billing.BillingServiceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Starts the app, playing the phone's part, and prints its log: mvn -q test -Dtest=StartApp */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", "Billing"), new BillingServiceStandIn());
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        PerActivity launcher = Robolectric.buildActivity(PerActivity.class, launch).setup().get();
        String[] asked = shadowOf(launcher).getLastRequestedPermission().requestedPermissions;
        shadowOf(app).grantPermissions(asked);
        // new int[asked.length] is all zeros, which is PERMISSION_GRANTED for every permission; 2
        // is the request code PerActivity asks with.
        launcher.onRequestPermissionsResult(2, asked, new int[asked.length]);
        shadowOf(launcher).getNextStartedActivity(); // the permission dialog
        Robolectric.buildActivity(MainActivity.class, shadowOf(launcher).getNextStartedActivity()).setup();
    }
}
