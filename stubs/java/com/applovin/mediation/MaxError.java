/*
 * Stand-in for the AppLovin MAX SDK (an ad service), see AppLovinSdk.
 */
package com.applovin.mediation;

public interface MaxError {
    int getCode();
    String getMessage();
}
