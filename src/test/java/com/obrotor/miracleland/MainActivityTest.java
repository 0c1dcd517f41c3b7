/*
 * Robolectric tests drive MainActivity against an in-process billing service bound in place of
 * Play's, then read back what the stub SDKs and UnityPlayer write to the log. PaidBilling turns
 * every buy into an owned purchase, and a test hands that purchase's JSON back through
 * onActivityResult, as the buy screen would. The tests then check what reached Unity, the stored
 * PreBuyItemCode preference, and whether the service still owns the purchase. Posted billing work
 * runs only when idle() drains the main looper, which lets a test look at the state between the
 * purchase result and the later consume.
 */
package com.obrotor.miracleland;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.android.vending.billing.BillingServiceStandIn;
import com.obrotor.miracleland.util.IabHelper;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** Play pays every purchase: of {@code sells}, or else of the item asked for. */
    static class PaidBilling extends BillingServiceStandIn {
        /**
         * When set, the bought purchase carries this SKU instead of the one asked for. One test
         * needs this to get an item the game does not consume at once.
         */
        String sells;
        /**
         * JSON of the latest buy, which pay() returns as the buy screen's result.
         */
        String lastPurchase;

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
            // The token is built from the owned count. While nothing is consumed, tokens run
            // token0, token1 and so on. After a consume the count drops, so the next buy can reuse
            // a token.
            String token = "token" + owned.size();
            // The payload is recorded as developerPayload, so a test can check which order id
            // DoGooglePay sent.
            lastPurchase = "{\"productId\":\"" + (sells == null ? sku : sells) + "\",\"purchaseToken\":\"" + token
                    + "\",\"developerPayload\":\"" + payload + "\"}";
            owned.put(token, lastPurchase);
            // No RESPONSE_CODE is put, so Bundle.getInt gives 0 and the helper treats the buy
            // intent as OK.
            Bundle bundle = new Bundle();
            bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
                    new Intent("buy"), PendingIntent.FLAG_IMMUTABLE));
            return bundle;
        }

        boolean owns() {
            return !owned.isEmpty();
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final PaidBilling billing = new PaidBilling();

    @Before
    public void bind() {
        // Every test starts with PaidBilling bound; a test that calls bind again replaces it
        // before launching.
        bind(billing);
    }

    private void bind(BillingServiceStandIn service) {
        // Robolectric answers the app's bindService calls with this binder, so the helper's
        // connection gets the given service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "Billing"), service);
    }

    private static MainActivity launch() {
        // setup() runs create, start, postCreate, resume and visible, so all of MainActivity's
        // start-up code has run.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static List<String> logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).toList();
    }

    private static void idle() {
        // Runs the tasks posted to the main looper, such as the helper's inventory and consume
        // calls.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String pendingCode() {
        // The SKU MainActivity stores for a purchase awaiting consumption, or the empty default
        // when none is stored.
        return app.getSharedPreferences("MainActivity", 0).getString("PreBuyItemCode", "");
    }

    private void pay(MainActivity activity) {
        // Checks that the buy intent was started with MainActivity's request code before answering
        // it.
        assertEquals(MainActivity.RC_REQUEST, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        // Plays the buy screen's OK answer, carrying the latest purchase JSON and the signature
        // "sig".
        activity.onActivityResult(MainActivity.RC_REQUEST, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", billing.lastPurchase).putExtra("INAPP_DATA_SIGNATURE", "sig"));
    }

    @Test
    public void startUpSetsUpBillingAndShutDownUnbindsIt() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(shadowOf(controller.get()).getContentView() instanceof UnityPlayer);
        assertEquals(List.of("App Launched"), logs("AppEvents"));
        // Start-up must register a receiver for PURCHASES_UPDATED.
        assertTrue(shadowOf(app).getRegisteredReceivers().stream()
                .anyMatch(r -> r.intentFilter.hasAction("com.android.vending.billing.PURCHASES_UPDATED")));
        controller.destroy();
        // Destroying the activity must unbind exactly one service connection, the billing one.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void loginSendsUserAndTokenAndCancelSendsNothing() {
        MainActivity activity = launch();
        // Login and ReLogin each open the sign-in screen. Only the OK result with userId and token
        // reaches Unity, as LoginCallback JSON; the canceled one adds nothing.
        activity.Login();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("userId", "42").putExtra("token", "abc"));
        activity.ReLogin();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        assertEquals(List.of("PlatSDKEventListening.LoginCallback {\"userId\":\"42\",\"token\":\"abc\"}"),
                logs(UnityPlayer.TAG));
    }

    @Test
    public void analyticsReachTalkingDataAndFacebook() {
        MainActivity activity = launch();
        activity.TDSetAccount("u1", "Hero", 5, "s1");
        activity.SetAccountName("Hero2");
        activity.SetAccountLevel(6);
        activity.SetLoginServer("s2");
        activity.TDReqCharge("o1", "gem", 30, "TWD", 300, "google");
        activity.TDChargeSuccess("o1", 30, "google");
        activity.TDOnReward(10, "quest");
        activity.TDOnSpendDiamond("sword", 2, 50);
        activity.SetPlayerNewZhuanSheng(7);
        activity.FinishTutorial();
        // TDSetAccount gives five lines: account, name, type, level and server. TDChargeSuccess
        // logs only the order id, and SetPlayerNewZhuanSheng and FinishTutorial log nothing here.
        assertEquals(List.of("account u1", "name Hero", "type TYPE1", "level 5", "server s1", "name Hero2",
                "level 6", "server s2", "chargeRequest o1 gem 30.0 TWD 300.0 google",
                "chargeSuccess o1", "reward 10.0 quest", "purchase sword 2 50.0"), logs("TalkingData"));
        // Only one purchase event is logged, with value 30 and ChargeType TWD.
        // SetPlayerNewZhuanSheng(7) becomes Achieved Level 7.0.
        assertEquals(List.of("App Launched", "App Purchased 30.0 Bundle[{ChargeType=TWD}]", "Achieved Level 7.0",
                "Completed Tutorial"), logs("AppEvents"));
    }

    @Test
    public void packageNameAndInputReachUnity() {
        MainActivity activity = launch();
        assertEquals("com.obrotor.miracleland", activity.GetCurrentPackageName());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // The key event and the touch event must both be handed to UnityPlayer's injectEvent, in
        // the order they were dispatched.
        assertTrue(logs(UnityPlayer.TAG).toString().matches("\\[injectEvent KeyEvent.*, injectEvent MotionEvent.*]"));
    }

    @Test
    public void payWithoutBillingShowsToast() {
        // Robolectric refuses to bind the billing intent, so setup fails and paying shows the
        // toast.
        shadowOf(app).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
        launch().DoGooglePay("o1", "gem");
        assertEquals("Google pay failed to initialize", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unpaidPurchaseSendsAndSavesNothing() {
        // BillingServiceStandIn answers every buy with code 1, so the purchase fails at once and
        // no buy screen opens.
        bind(new BillingServiceStandIn());
        MainActivity activity = launch();
        activity.DoGooglePay("o1", "gem");
        idle();
        assertEquals(List.of(), logs(UnityPlayer.TAG));
        assertEquals("", pendingCode());
    }

    @Test
    public void paidPurchaseGoesToGameAndAnotherItemWaitsForCheckSuccess() {
        MainActivity activity = launch();
        activity.DoGooglePay("o1", "gem");
        // While the buy screen is open, the helper's purchase operation is still running, so
        // dispose throws.
        assertThrows(IabHelper.IabAsyncInProgressException.class, () -> activity.mHelper.dispose());
        pay(activity);
        // Right after payment, before idle, the SKU is stored and Unity has the purchase. The
        // consume runs only on idle, which empties the stored SKU and the service's owned list.
        assertEquals("gem", pendingCode());
        // Unity receives the purchase JSON and its signature joined by SplitCharBybraveland.
        String infoBack = "PlatSDKEventListening.GooglePayInfoBack " + billing.lastPurchase + "SplitCharBybraveland" + "sig";
        assertEquals(List.of(infoBack), logs(UnityPlayer.TAG));
        assertTrue(billing.lastPurchase.contains("\"developerPayload\":\"o1\""));
        idle();
        assertFalse(billing.owns());
        assertEquals("", pendingCode());

        // The second buy comes back as coin although gem was asked for. Idle leaves it owned and
        // sends Unity nothing new, until DoGooglePayCheckSuccess lets the next idle consume it.
        billing.sells = "coin";
        activity.DoGooglePay("o2", "gem");
        pay(activity);
        idle();
        assertEquals(List.of(infoBack), logs(UnityPlayer.TAG));
        assertTrue(billing.owns());
        activity.DoGooglePayCheckSuccess();
        idle();
        assertFalse(billing.owns());
    }

    @Test
    public void leftoverPurchaseIsConsumedAtStartUp() {
        app.getSharedPreferences("MainActivity", 0).edit().putString("PreBuyItemCode", "gem").commit();
        // Called directly on the service so it owns a gem purchase, token0, before the activity
        // starts, matching the stored SKU.
        billing.getBuyIntent(3, app.getPackageName(), "gem", "inapp", "earlier run");
        launch();
        // Launching alone, without idle, must consume the leftover purchase and clear the stored
        // SKU.
        assertFalse(billing.owns());
        assertEquals("", pendingCode());
    }

}
