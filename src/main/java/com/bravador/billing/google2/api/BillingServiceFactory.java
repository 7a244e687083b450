/*
 * Picks and builds the billing service for the store named in the configuration. The constructor
 * pulls the AbsBillingConfiguration out of the Configurations once, and getBillingService switches
 * on its store. GOOGLE yields a GoogleBillingService set up with that configuration, TEST_STUD
 * yields an inert stub, and any store without a case throws IllegalArgumentException.
 */
package com.bravador.billing.google2.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.bravador.billing.google2.api.configuration.AbsBillingConfiguration;
import com.bravador.billing.google2.api.configuration.Configurations;
import com.bravador.billing.google2.api.model.Product;
import com.bravador.billing.google2.api.services.GoogleBillingService;

public final class BillingServiceFactory {
	
	final Context context;
	final AbsBillingConfiguration configuration;
	
	BillingServiceFactory(final Context context, final Configurations configuration) {
		this.context = context;
		this.configuration = configuration.getBillingConfiguration();
	}

	private BillingService createAmazonBillingService() {
		throw new IllegalArgumentException("Not implemented yes");
	}

	private BillingService createGoogleBillingService() {
		GoogleBillingService billingService = new GoogleBillingService();
		// The service is configured here, before the caller connects it.
		billingService.setup(configuration);
		return billingService;
	}

	public BillingService getBillingService() {
		final AbsBillingConfiguration.Store store = configuration.getStore();

		final BillingService billingService;

		switch (store) {
			case GOOGLE:
				billingService = createGoogleBillingService();
				break;
				case AMAZON:
					billingService = createAmazonBillingService();
					break;
				case TEST_STUD:
				billingService  = new BillingServiceStub();
				break;
			default:
				throw new IllegalArgumentException(" Billing service for " + store + " not supported");
		}

		return billingService;
	}

	/**
	 * Does nothing on every call and returns false from handleResult, so BillingActivity passes
	 * every activity result on to its superclass and never receives a listener callback.
	 */
	private static class BillingServiceStub implements BillingService {

		@Override
		public void connect(BillingServiceListener listener, Activity activity) {
		}

		@Override
		public void disconnect(BillingServiceListener listener, Activity activity) {
		}

		@Override
		public void flagEndAsync() {

		}

		@Override
		public void buyProduct(Product productId) {
		}

		@Override
		public boolean handleResult(int requestCode, int responseCode, Intent data) {
			return false;
		}
	}

}
