/*
 * Stand-in for the AppLovin MAX SDK (an ad service), see AppLovinSdk: an ad slot that every load
 * fills with a blank ad. Showing it reports displayed, then (rewarded) the reward, then hidden;
 * every callback comes on the main thread to the listener set at that time.
 */
package com.applovin.mediation.ads;

import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;

import java.util.function.Consumer;

abstract class BlankAd {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String adUnitId;
    private MaxAdListener listener;
    private boolean ready;

    BlankAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    abstract boolean isRewarded();

    void setAdListener(MaxAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        final Ad ad = new Ad(null);
        post(listener -> {
            ready = true;
            listener.onAdLoaded(ad);
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void showAd() {
        showAd(null);
    }

    public void showAd(String placement) {
        final Ad ad = new Ad(placement);
        if (!ready) {
            post(listener -> listener.onAdDisplayFailed(ad, new Error(-23, "Ad is not ready")));
            return;
        }
        ready = false;
        post(listener -> listener.onAdDisplayed(ad));
        if (isRewarded()) {
            post(listener -> ((MaxRewardedAdListener) listener).onUserRewarded(ad, new Reward()));
        }
        post(listener -> listener.onAdHidden(ad));
    }

    private void post(Consumer<MaxAdListener> callback) {
        handler.post(() -> {
            if (listener != null) {
                callback.accept(listener);
            }
        });
    }

    private final class Ad implements MaxAd {
        private final String placement;

        Ad(String placement) {
            this.placement = placement;
        }

        @Override
        public String getAdUnitId() {
            return adUnitId;
        }

        @Override
        public String getPlacement() {
            return placement;
        }

        @Override
        public String getNetworkName() {
            return "AppLovin";
        }

        @Override
        public String getCreativeId() {
            return "blank";
        }
    }

    private static final class Reward implements MaxReward {
        @Override
        public int getAmount() {
            return 0;
        }

        @Override
        public String getLabel() {
            return "";
        }
    }

    private static final class Error implements MaxError {
        private final int code;
        private final String message;

        Error(int code, String message) {
            this.code = code;
            this.message = message;
        }

        @Override
        public int getCode() {
            return code;
        }

        @Override
        public String getMessage() {
            return message;
        }
    }
}
