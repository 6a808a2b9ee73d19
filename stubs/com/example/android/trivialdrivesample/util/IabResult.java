/* Part of the Google Play billing stand-in (see IabHelper): the outcome of a billing call. */
package com.example.android.trivialdrivesample.util;

public class IabResult {
	int mResponse;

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
