// Stand-in for TalkingData game analytics' virtual currency records: it logs them.
package com.tendcloud.tenddata;

import android.util.Log;

/**
 * Each call only logs its arguments, and nothing reaches TalkingData's analytics service.
 */
public class TDGAVirtualCurrency {
    public static void onChargeRequest(String orderId, String iapId, double currencyAmount, String currencyType,
                                       double virtualCurrencyAmount, String paymentType) {
        Log.i(TDGAAccount.TAG, "chargeRequest " + orderId + " " + iapId + " " + currencyAmount + " "
                + currencyType + " " + virtualCurrencyAmount + " " + paymentType);
    }

    public static void onChargeSuccess(String orderId) {
        Log.i(TDGAAccount.TAG, "chargeSuccess " + orderId);
    }

    public static void onReward(double virtualCurrencyAmount, String reason) {
        Log.i(TDGAAccount.TAG, "reward " + virtualCurrencyAmount + " " + reason);
    }
}
