// Stand-in for TalkingData game analytics' item records: it logs them.
package com.tendcloud.tenddata;

import android.util.Log;

/**
 * Only logs the purchase, and no analytics event is sent.
 */
public class TDGAItem {
    public static void onPurchase(String item, int itemNumber, double priceInVirtualCurrency) {
        Log.i(TDGAAccount.TAG, "purchase " + item + " " + itemNumber + " " + priceInVirtualCurrency);
    }
}
