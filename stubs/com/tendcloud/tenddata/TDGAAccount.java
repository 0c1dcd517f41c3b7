// Stand-in for TalkingData game analytics' account: it logs what it records.
package com.tendcloud.tenddata;

import android.util.Log;

public class TDGAAccount {
    public static final String TAG = "TalkingData";

    public enum AccountType { TYPE1 }

    /**
     * Only logs here; the real SDK reports it to TalkingData.
     */
    public static TDGAAccount setAccount(String accountId) {
        Log.i(TAG, "account " + accountId);
        return new TDGAAccount();
    }

    public void setAccountName(String name) {
        Log.i(TAG, "name " + name);
    }

    public void setAccountType(AccountType type) {
        Log.i(TAG, "type " + type);
    }

    public void setLevel(int level) {
        Log.i(TAG, "level " + level);
    }

    public void setGameServer(String server) {
        Log.i(TAG, "server " + server);
    }
}
