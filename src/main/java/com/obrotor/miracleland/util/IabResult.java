/*
 * Holds one response code. Success means exactly 0, so IABHELPER_ERROR and every non-zero service
 * code count as failures.
 */
package com.obrotor.miracleland.util;

/**
 * The outcome of a billing operation: the billing service's response code, 0 for OK.
 */
public class IabResult {
    private final int mResponse;

    public IabResult(int response) {
        mResponse = response;
    }

    public boolean isSuccess() {
        return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }
}
