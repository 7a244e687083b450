/*
 * Store-neutral contract the activity drives: connect and disconnect with a listener, start a
 * purchase, and pass in activity results, reporting whether they were consumed.
 */
package com.bravador.billing.google2.api;

import android.app.Activity;
import android.content.Intent;

import com.bravador.billing.google2.api.model.Product;

public interface BillingService {
	void connect(BillingServiceListener listener, Activity activity);
	void disconnect(BillingServiceListener listener, Activity activity);
	void flagEndAsync();
	void buyProduct(Product productId);
	boolean handleResult(int requestCode, int responseCode, Intent data);
}
