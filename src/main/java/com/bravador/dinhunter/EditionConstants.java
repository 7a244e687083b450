package com.bravador.dinhunter;

public interface EditionConstants {

	String PHOTOS_DIR = "Carnivores-IceAge";
	String GAME_LIB_NAME = "iceAge";
	String APPLOVIN_AD_UNIT_ID_INTERSTITIAL = "YOUR_APPLOVIN_INTERSTITIAL_AD_UNIT_ID";
	String APPLOVIN_AD_UNIT_ID_REWARDED = "YOUR_APPLOVIN_REWARDED_AD_UNIT_ID";

	boolean AMAZON = false;
	/**
	 * Fully qualified class name kept as a string, so renaming or moving that class needs this
	 * value changed too.
	 */
	String PURCHASE_MANAGER_CLASS_NAME = "com.bravador.billing.googleplay.google.GooglePlayBilling";
	
	// HD mode explicitly defined in EditionConstants for convenient usage in Java code.
	boolean HD_MODE = true;
	
	String PLAYFAB_SECRET_KEY = "YOUR_PLAYFAB_SECRET_KEY";
	String PLAYFAB_TITLE_ID = "YOUR_PLAYFAB_TITLE_ID";

}
