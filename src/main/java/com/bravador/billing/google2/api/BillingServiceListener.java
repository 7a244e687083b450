/*
 * Callbacks a billing service makes to its client; BillingActivity implements them to track
 * progress and purchase outcomes.
 */
package com.bravador.billing.google2.api;

import com.bravador.billing.google2.api.model.BillingException;
import com.bravador.billing.google2.api.model.BillingReport;

public interface BillingServiceListener {
	void showProgress(boolean show);
	void onError(BillingException exception);
	void onSuccess(BillingReport reportInfo);
}
