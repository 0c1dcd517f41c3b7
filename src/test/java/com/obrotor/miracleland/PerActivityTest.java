/*
 * Tests PerActivity, the launcher that asks for storage and phone-state permissions before
 * starting MainActivity. With all three granted, it starts MainActivity and finishes. With only
 * read storage granted, it asks for the other two under request code 2. It then starts
 * MainActivity if both answers are granted, or shows a toast and finishes if either is denied.
 */
package com.obrotor.miracleland;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PerActivityTest {
    private final String[] missing = {WRITE_EXTERNAL_STORAGE, READ_PHONE_STATE};

    private static PerActivity launch(String... granted) {
        // Grants are set before the activity is built, because the tests expect the permission
        // check to happen during setup.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(granted);
        return Robolectric.buildActivity(PerActivity.class).setup().get();
    }

    /** Only READ_EXTERNAL_STORAGE granted: the other two are asked for, with code 2. */
    private PerActivity launchAskingForMissing() {
        PerActivity activity = launch(READ_EXTERNAL_STORAGE);
        // The requested array must match missing exactly, write storage first and then phone
        // state.
        assertArrayEquals(missing, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(activity).getNextStartedActivity(); // the permission dialog
        return activity;
    }

    private static void assertStartsMain(PerActivity activity) {
        // Only the class name of the next started intent is checked, and the launcher must also
        // finish itself.
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void allGrantedStartsMainActivity() {
        assertStartsMain(launch(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE, READ_PHONE_STATE));
    }

    @Test
    public void grantedAnswerOnApi23StartsMainActivity() {
        // This test runs with Build.VERSION.SDK_INT reporting 23.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 23);
        PerActivity activity = launchAskingForMissing();
        // Each 0 is PERMISSION_GRANTED; the -1 in the denial test is PERMISSION_DENIED.
        activity.onRequestPermissionsResult(2, missing, new int[] {0, 0});
        assertStartsMain(activity);
    }

    @Test
    public void oneDenialShowsToastAndFinishes() {
        PerActivity activity = launchAskingForMissing();
        activity.onRequestPermissionsResult(2, missing, new int[] {0, -1});
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("The permission request is rejected"));
        // The dialog intent was already taken by launchAskingForMissing, so null here means
        // MainActivity was not started.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());
    }
}
