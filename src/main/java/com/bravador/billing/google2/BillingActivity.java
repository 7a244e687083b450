/*
 * Base activity that connects a store billing service on creation, starts purchases through it and
 * reacts to its callbacks. onCreate gets the service from BillingManager and connects it with this
 * activity as both listener and host, and onDestroy or disconnectBilling releases it. Activity
 * results go to the service first, and success reports with bought items are handed to the
 * subclass's processPurchaseForGoogle.
 */
package com.bravador.billing.google2;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.bravador.billing.google2.api.BillingManager;
import com.bravador.billing.google2.api.BillingService;
import com.bravador.billing.google2.api.BillingServiceListener;
import com.bravador.billing.google2.api.configuration.AbsBillingConfiguration;
import com.bravador.billing.google2.api.configuration.BillingConfiguration;
import com.bravador.billing.google2.api.model.BillingException;
import com.bravador.billing.google2.api.model.BillingReport;
import com.bravador.billing.google2.api.model.Product;

public abstract class BillingActivity extends Activity implements BillingServiceListener {

	
	private ProgressDialog progressDialog;
	private Handler handler;
	private boolean showProgressDialog;
	
	/**
	 * Static, so every instance of every subclass reads and configures the same configuration
	 * object.
	 */
	static final BillingConfiguration billingConfiguration = new BillingConfiguration();
	private BillingService billingService;
	/**
	 * True from the moment a purchase is sent to the service until onError or onSuccess arrives;
	 * buyProduct ignores requests while it is set.
	 */
	protected boolean inProcess;
	
	public static final String TAG = "Billing";
	
	protected void isProductPurchased(){
	}
	
	/**
	 * Hook for subclasses; showProgress calls it only when show is true.
	 */
	protected void showBillingProgress(){
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		handler = new Handler();
		billingService = BillingManager.getInstance().createService(this);
		billingService.connect(this, this);
	}
	
	protected void disconnectBilling(){
		billingService.disconnect(this, this);
	}
	
	public AbsBillingConfiguration getBillingConfiguration() {
		return billingConfiguration;
	}
	
	public void buyProduct(Product product) {

		Log.d(TAG, getClass().getSimpleName() + " buyProduct, isProcess = " + inProcess);

		// A second request while a purchase is pending is dropped rather than queued.
		if (!inProcess) {
			inProcess = true;
			billingService.buyProduct(product);
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, getClass().getSimpleName() + " onActivityResult");
		// The service returns true when the result belonged to its purchase flow; otherwise the
		// activity's normal handling runs.
		if (!(billingService.handleResult(requestCode, resultCode, data))) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d("TAG", "BillingActivity onDestroy");
		billingService.disconnect(this, this);
	}

	@Override
	public void showProgress(boolean show) {

		showProgressDialog = show;

		if (show) {
			showBillingProgress();
		}

	}

	@Override
	public void onError(BillingException exception) {
		Log.d(TAG, exception.toString());

		inProcess = false;

		// For the AMAZON store the error only logs and clears inProcess, without the per-code
		// logging below.
		if (billingConfiguration.getStore() == AbsBillingConfiguration.Store.AMAZON) {
			return;
		}

		try {
			switch (exception.what) {

			// not supported, falls through to the inventory failure log
			case 601:
				Log.d(TAG, "Not supported");
			// inventory failure
			case 602:
				Log.d(TAG, "Inventory fail");
				break;
			// item already owned
			case 603:
				Log.d(TAG, "--- Billing, onError " + "ALREADY_OWNED");
				break;
			// purchase canceled
			case 600:
				Log.d(TAG, "Cancel product");
				break;
			default:
				Log.d(TAG, "Can not buy product");
				break;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onSuccess(BillingReport reportInfo) {

		// The throw comes before inProcess is cleared, so a null report leaves inProcess set.
		if (reportInfo == null) {
			throw new IllegalArgumentException(" Billing report is null");
		}
		Log.d(TAG, "Billing onSuccess, reportInfo = " + reportInfo + ". Has bought items: " + reportInfo.hasBout());
		
		inProcess = false;
		
		Log.d(TAG, "BillingActivity, onSuccess - processPurchaseForGoogle, report state = " + reportInfo.getState());
		// Reports without bought items stop here; only those with items reach the subclass.
		if (reportInfo.hasBout()){
			Log.d(TAG, "BillingActivity, onSuccess - processPurchaseForGoogle, report has bought = " + reportInfo);
			processPurchaseForGoogle(reportInfo);		
		} else {
			Log.d(TAG, "BillingActivity, onSuccess - processPurchaseForGoogle, report has not bought");
		}
	}

	protected abstract void processPurchaseForGoogle(BillingReport reportInfo);

	/**
	 * Buys every configured product whose SKU matches the given id, ignoring case.
	 *
	 * @param alwaysExecutedAfterBuyId	SKU of the product to buy
	 */
	protected void performeUnlockAllContent(String alwaysExecutedAfterBuyId) {
		// If two configured products share the id, buyProduct is called for both, but the second
		// call is ignored unless a callback has cleared inProcess in between.
		for(Product product : getBillingConfiguration().getProducts()){
			if(product.getSku().equalsIgnoreCase(alwaysExecutedAfterBuyId)){
				buyProduct(product);
			}
		}
	}

	private void cancelDialogDelayed(){
	}
}
