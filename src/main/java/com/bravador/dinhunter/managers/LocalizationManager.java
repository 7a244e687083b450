/*
 * Picks the app language from the device locale, limited to a fixed set, and applies it to a
 * context's resources.
 */
package com.bravador.dinhunter.managers;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import java.util.Locale;

public final class LocalizationManager extends ManagerBase {

    public LocalizationManager(Managers managers) {
        super(managers);
    }

    private String getDeviceLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public String getNeededLanguage() {
        String neededLang = getDeviceLanguage();
        switch (neededLang) {
            case "de":
            case "en":
            case "es":
            case "fr":
                break;
            // Any other language falls back to English, so a device language of "it" yields "en".
            default:
                neededLang = "en";
        }
        return neededLang;
    }

    public void chooseAppLanguage(Context context) {
        Resources res = context.getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        // Replaces the configuration's locale and pushes it into the resources, so later lookups
        // through them use the chosen language.
        conf.locale = new Locale(getNeededLanguage());
        res.updateConfiguration(conf, dm);
    }
}
