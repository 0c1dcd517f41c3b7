/*
 * Hosts the Unity game and bridges it to Facebook login, Google Play in-app billing and analytics;
 * Unity calls the public methods by name, and results return through UnitySendMessage to the
 * object named in MonoName. A purchase flows from DoGooglePay to launchPurchaseFlow, then back
 * through onActivityResult to mPurchaseFinishedListener. That listener saves the SKU in
 * preferences, sends the receipt to Unity and starts consumption, and mConsumeFinishedListener
 * clears the saved SKU. At startup the inventory query consumes any purchase whose SKU is still
 * saved. Key, touch and motion input is forwarded to the Unity player.
 */
package com.obrotor.miracleland;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.widget.Toast;

import com.obrotor.miracleland.util.IabBroadcastReceiver;
import com.obrotor.miracleland.util.IabHelper;
import com.obrotor.miracleland.util.IabResult;
import com.obrotor.miracleland.util.Inventory;
import com.obrotor.miracleland.util.Purchase;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.tendcloud.tenddata.TDGAAccount;
import com.tendcloud.tenddata.TDGAItem;
import com.tendcloud.tenddata.TDGAVirtualCurrency;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.Arrays;

public class MainActivity extends UnityPlayerActivity implements IabBroadcastReceiver.IabBroadcastListener {

    /**
     * Name of the Unity GameObject that receives every UnitySendMessage call here: the login
     * result and the purchase receipt.
     */
    private String MonoName = "PlatSDKEventListening";
    /**
     * ReLogin sets this flag only on its logout branch.
     */
    private Boolean isRelogin = false;
    /**
     * ReLogin reads this to choose between logging out first or logging in directly; onCreate
     * resets it to false.
     */
    private Boolean isOnSdkLoginState = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is added, so this call comes before
        // super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE); // Hide the title bar

        super.onCreate(savedInstanceState);
        getWindow().setFormat(PixelFormat.RGBX_8888);

        // The callbackManager must exist before any activity result arrives, because
        // onActivityResult hands it the Facebook login result for the callback registered below.
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        // The user id and access token are packed as {"userId":…,"token":…} and
                        // sent to Unity's LoginCallback method.
                        AccessToken accessToken = loginResult.getAccessToken();
                        String userid = accessToken.getUserId();
                        String token = accessToken.getToken();

                        JsonObject jo = new JsonObject();
                        jo.addProperty("userId", userid);
                        jo.addProperty("token", token);
                        Gson gson = new Gson();

                        Log.e("ABCDEFG","userid = " + userid);

                        UnityPlayer.UnitySendMessage(MonoName, "LoginCallback", gson.toJson(jo));
                    }

                    // Neither cancel nor error sends anything to Unity, so the game gets no login
                    // reply in those cases.
                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onError(FacebookException exception) {

                    }
                });

        // Billing setup is asynchronous; DoGooglePay refuses to start a purchase until the setup
        // callback sets mIsHelperSetupFinished.
        InitGooglePay();
        InitFaceBook();
        isOnSdkLoginState = false;

    }

    public void Login()
    {
        LoginManager manager = LoginManager.getInstance();
        // Setting the audience and login behavior to their own current values leaves both
        // unchanged.
        manager.setDefaultAudience(manager.getDefaultAudience());
        manager.setLoginBehavior(manager.getLoginBehavior());
        // Starts the Facebook login UI asking only for public_profile; the outcome comes back
        // through onActivityResult and callbackManager.
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList(PERMISSION));
    }

    public void OnQuickLogin()
    {
    }

    public void LoginOut()
    {

    }

    public  void ReLogin()
    {
        if(isOnSdkLoginState == true)
        {
            isRelogin = true;
            MainActivity.this.LoginOut();
        }else
        {
            MainActivity.this.Login();
        }
    }

    public void OnAppQuit()
    {
    }

    public  String GetCurrentPackageName()
    {
        return this.getPackageName();
    }

    //=================================================== Google Pay ======================================

    IabBroadcastReceiver mBroadcastReceive;
    IabHelper mHelper;
    /**
     * Set false in InitGooglePay and true only once setup succeeds.
     */
    private Boolean mIsHelperSetupFinished;
    /**
     * SKU of the purchase in flight; the purchase callback ignores any returned purchase with a
     * different SKU.
     */
    private String mItemCode;

    private String preLoginTimestamp;

    static final int RC_REQUEST = 10001;
    /**
     * Latest successful purchase, kept so DoGooglePayCheckSuccess can consume it later; every
     * purchase callback clears it first.
     */
    private static Purchase m_googlePayPurchase;

    private  void InitGooglePay()
    {
        mIsHelperSetupFinished = false;
        mHelper = new IabHelper(this, "");
        mHelper.enableDebugLogging(true);

        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                // If setup fails or the helper was already disposed, the flag stays false, and no
                // receiver or inventory query is set up.
                if (!result.isSuccess() || mHelper == null) {
                    return;
                }
                mIsHelperSetupFinished = true;
                mBroadcastReceive = new IabBroadcastReceiver(MainActivity.this);
                // Listens for the Play Store's purchases-updated broadcast, which reaches
                // receivedBroadcast, an empty method.
                IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                registerReceiver(mBroadcastReceive, broadcastFilter);
                try {
                    // The inventory query lets mGotInventoryListener consume a purchase left over
                    // from an earlier session; if another async operation is running, the
                    // exception is swallowed and the query is skipped.
                    mHelper.queryInventoryAsync(mGotInventoryListener);
                } catch (IabHelper.IabAsyncInProgressException e) {
                }
            }
        });
    }

    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase info) {
            // Cleared first so that a failed purchase leaves nothing for DoGooglePayCheckSuccess
            // to consume.
            m_googlePayPurchase = null;
            // if we were disposed of in the meantime, quit.
            if (mHelper == null) {
                return;
            }
            if (result.isFailure()) {
                return;
            } else {

                m_googlePayPurchase = info;

                if (null != info) {
                    String sku = info.getSku();
                    // Only a non-empty SKU equal to mItemCode is sent and consumed; any other
                    // purchase is only stored in m_googlePayPurchase.
                    if (null != sku && sku.length() != 0) {
                        if (sku.equals(mItemCode)) {
                            try {
                                // The SKU is saved before consumption starts, so if the app dies
                                // before consumption finishes, the next startup inventory query
                                // finds and consumes it.
                                SaveItemCode(mItemCode);
                                String originalJson = info.getOriginalJson();
                                String signature = info.getSignature();
                                // Unity receives the purchase JSON and the signature joined by the
                                // literal "SplitCharBybraveland", as in
                                // "{…}SplitCharBybraveland<signature>", and must split on that
                                // separator.
                                String realValue = originalJson + "SplitCharBybraveland" + signature;
                                UnityPlayer.UnitySendMessage(MonoName, "GooglePayInfoBack", realValue);
                                mHelper.consumeAsync(info, mConsumeFinishedListener);
                            } catch (IabHelper.IabAsyncInProgressException e) {
                            }
                        }
                    }
                }
            }
        }
    };

    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            if (mHelper == null) {
                return;
            }
            // The saved SKU is cleared only on success, so a failed consume is retried by the next
            // startup inventory query.
            if (result.isSuccess()) {
                SaveItemCode("");
            }
        }
    };

    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inv) {
            if (mHelper == null) {
                return;
            }
            if (result.isFailure()) {
                return;
            }

            // An empty string means no purchase is pending from an earlier session.
            String preitemcode = GetPreItemCode();

            if (preitemcode.equals("")) {
                return;
            }

            // Consume a purchase left over from an earlier session
            Purchase prePurchase = inv.getPurchase(preitemcode);
            // If the inventory no longer holds that SKU, the saved code is left unchanged.
            if (prePurchase != null) {
                try {
                    mHelper.consumeAsync(prePurchase, mConsumeFinishedListener);
                } catch (IabHelper.IabAsyncInProgressException e) {
                }
                return;
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Each result goes to both Facebook and the billing helper, since either one may have
        // launched the activity.
        if (callbackManager != null)
        {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }

        if (mHelper == null) return;
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void DoGooglePayCheckSuccess()
    {
        if (mHelper == null) return;
        // Consumes the stored purchase when Unity calls this after its check; it does nothing when
        // no purchase is stored.
        if (m_googlePayPurchase != null) {
            try {
                mHelper.consumeAsync(m_googlePayPurchase, mConsumeFinishedListener);
            } catch (IabHelper.IabAsyncInProgressException e) {
            }
            return;
        }
    }

    public void DoGooglePay(String orderid, String itemcode) {

        // Until setup succeeds, a toast is shown and no purchase starts.
        if (!mIsHelperSetupFinished) {
            Toast.makeText(this, "Google pay failed to initialize", Toast.LENGTH_SHORT).show();
            return;
        }

        // Recorded before launching so that mPurchaseFinishedListener can match the SKU that comes
        // back.
        mItemCode = itemcode;

        try {
            // orderid travels as the purchase's extra data; if another async operation is in
            // progress, the exception is swallowed and Unity hears nothing.
            mHelper.launchPurchaseFlow(this, itemcode, RC_REQUEST, mPurchaseFinishedListener, orderid);
        } catch (IabHelper.IabAsyncInProgressException e) {
        }
    }

    @Override
    public void receivedBroadcast() {

    }

    private void SaveItemCode(String itemcode) {
        // Written to this activity's private preferences under PreBuyItemCode; apply() writes
        // asynchronously.
        getPreferences(MODE_PRIVATE).edit().putString("PreBuyItemCode", itemcode).apply();
    }

    private String GetPreItemCode() {
        return getPreferences(MODE_PRIVATE).getString("PreBuyItemCode", "");
    }

    protected void onBindAccount()
    {
    }

    //=========================== TalkingData ===========================
    public static TDGAAccount curAccount;
    //====================================================         FaceBook ================================
    private CallbackManager callbackManager;
    private static final String PERMISSION = "public_profile";

    private  void InitFaceBook()
    {
        final AppEventsLogger logger = AppEventsLogger.newLogger(this);
        logger.logEvent("App Launched");
    }

    public void OnFackbookLoginSuccess()
    {
    }

    public void TDSetAccount(String userID, String accName, int level, String loginServer)
    {
        // TDSetAccount must run before SetAccountName, SetAccountLevel or SetLoginServer, because
        // each of them dereferences curAccount.
        curAccount = TDGAAccount.setAccount(userID);
        curAccount.setAccountName(accName);
        curAccount.setAccountType(TDGAAccount.AccountType.TYPE1);
        curAccount.setLevel(level);
        curAccount.setGameServer(loginServer);
    }

    public void SetAccountName(String name)
    {
        curAccount.setAccountName(name);
    }

    public void SetAccountLevel(int level)
    {
        curAccount.setLevel(level);
    }

    public void SetPlayerNewZhuanSheng(int player_lv)
    {
        final AppEventsLogger logger = AppEventsLogger.newLogger(this);
        // Logs a Facebook app event whose value is the player level.
        logger.logEvent("Achieved Level", player_lv);
    }

    public void SetLoginServer(String server)
    {
        curAccount.setGameServer(server);
    }

    public void FinishTutorial()
    {
        final AppEventsLogger logger = AppEventsLogger.newLogger(this);
        logger.logEvent("Completed Tutorial");
    }

    public void TDReqCharge(String orderId,String iAPId,double currencyAmount,String currencyType,double virtualCurrencyAmount,String paymentType)
    {
        TDGAVirtualCurrency.onChargeRequest(orderId, iAPId, currencyAmount, currencyType, virtualCurrencyAmount, paymentType);
    }

    public void TDChargeSuccess(String orderId,int chargeMoney,String paytype)
    {
        TDGAVirtualCurrency.onChargeSuccess(orderId);
        Boolean isCoinChanged = paytype.contains("google");
        final AppEventsLogger logger = AppEventsLogger.newLogger(this);
        Bundle parameters = new Bundle();
        // The currency parameter is always "TWD", whatever paytype says; chargeMoney becomes the
        // event value.
        parameters.putString("ChargeType", "TWD");
        logger.logEvent("App Purchased", chargeMoney, parameters);
    }

    public void TDOnReward(double reward_count,String reason)
    {
        TDGAVirtualCurrency.onReward(reward_count,reason);
    }

    public void TDOnSpendDiamond(String item, int itemNumber, double priceInVirtualCurrency)
    {
        TDGAItem.onPurchase(item, itemNumber, priceInVirtualCurrency);
    }

    //====================================================FaceBook ================================

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Stores the new intent so that later getIntent() calls return it instead of the launch
        // intent.
        this.setIntent(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver exists only after a successful billing setup, hence the null check.
        if (mBroadcastReceive != null) unregisterReceiver(mBroadcastReceive);

        if (mHelper != null) {

            try {
                mHelper.dispose();
            } catch (IabHelper.IabAsyncInProgressException e) {
            }
            // Nulling the helper makes any late billing callback return early at its mHelper null
            // check.
            mHelper = null;
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // ACTION_MULTIPLE key events go straight to Unity; the others take the normal dispatch
        // path, which reaches onKeyDown and onKeyUp below.
        if (event.getAction() == KeyEvent.ACTION_MULTIPLE)
            return mUnityPlayer.injectEvent(event);
        else
            return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Key, touch and generic motion events are all handed to the Unity player, and its return
        // value says whether each was consumed.
        return mUnityPlayer.injectEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return mUnityPlayer.injectEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mUnityPlayer.injectEvent(event);
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        return mUnityPlayer.injectEvent(event);
    }
}
