/*
 * Builds billing services from a Configurations object created with the manager; each
 * createService call makes a new factory for the given context and returns the service it selects.
 */
package com.bravador.billing.google2.api;

import android.content.Context;

import com.bravador.billing.google2.api.configuration.Configurations;

public final class BillingManager {

	private static BillingManager billingManager;
	
	final Configurations mainConfiguration;
	private BillingServiceFactory factory;
	
	private BillingManager() {
		mainConfiguration = new Configurations();
	}

	public static BillingManager getInstance(){
		if(billingManager == null){
			return new BillingManager();
		} else {
			return billingManager;
		}
	}
	
	public BillingService createService(Context context) {
		factory = new BillingServiceFactory(context, mainConfiguration);
		return factory.getBillingService();
	}
}
