/*
 * Logs in to PlayFab with an Android device login and validates Google Play purchase receipts,
 * reporting each outcome to PurchaseValidationCallbacks with a flag telling whether the failure is
 * permanent. All network calls and their completion callbacks run on one single-thread executor,
 * so they execute in submission order. Login state lives in loginFuture, loginResult and
 * isPermanentLoginError, touched only inside synchronized methods; the constructor starts a login,
 * and each validation starts another when the last one failed without being permanent. After a
 * permanent login failure, every later validation is refused with a non-permanent failure.
 */
package com.bravador.dinhunter.managers;

import android.os.Build;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.playfab.PlayFabClientAPI;
import com.playfab.PlayFabClientModels;
import com.playfab.PlayFabErrors;
import com.playfab.PlayFabSettings;
import com.bravador.dinhunter.EditionConstants;
import com.bravador.dinhunter.managers.purchases.PurchaseValidationCallbacks;
import com.bravador.dinhunter.managers.purchases.PurchaseValidationService;

import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

public final class PlayFabManager extends ManagerBase implements EditionConstants, PurchaseValidationService {
    // SETTINGS //
    private static final String TITLE_ID = "YOUR_PLAYFAB_TITLE_ID";

    // INTERNALS
    private final ListeningExecutorService executorService;
    /**
     * Non-null only while a login request is pending; both login outcome handlers clear it.
     */
    private ListenableFuture<PlayFabErrors.PlayFabResult<PlayFabClientModels.LoginResult>> loginFuture;
    /**
     * Set once login succeeds; while non-null no further login is attempted.
     */
    private PlayFabClientModels.LoginResult loginResult;
    /**
     * Once true, LoginWithDeviceId refuses to start any new login.
     */
    private boolean isPermanentLoginError;

    public PlayFabManager(final Managers managers) {
        super(managers);
        loginFuture = null;
        loginResult = null;
        isPermanentLoginError = false;
        // One thread means a validation submitted while login is pending runs only after the login
        // request has returned.
        executorService = MoreExecutors.listeningDecorator(Executors.newSingleThreadExecutor());
        // Set before the constructor submits the first request.
        PlayFabSettings.TitleId = TITLE_ID;
        // The developer secret serves only the admin and server APIs and stays off the client.
        LoginWithDeviceId();
    }

    @Override
    public synchronized void ValidateGooglePlayPurchase(final String sku, final String currencyCode, final Long purchasePrice, final String receiptJson, final String signature, final PurchaseValidationCallbacks callbacks) {
        // True means logged in, a login pending or one just started, not that login succeeded;
        // false only after a permanent login failure.
        if (!LoginWithDeviceId()) {
            // Without a login, report a non-permanent failure asynchronously.
            executorService.submit(new Runnable() {
                @Override
                public void run() {
                    callbacks.onFailure(sku, false);
                }
            });
            return;
        }

        // The sku is not part of the request; it is only handed back to the callbacks to identify
        // the purchase.
        final PlayFabClientModels.ValidateGooglePlayPurchaseRequest validateRequest = new PlayFabClientModels.ValidateGooglePlayPurchaseRequest();
        validateRequest.CurrencyCode = currencyCode;
        validateRequest.PurchasePrice = purchasePrice;
        validateRequest.ReceiptJson = receiptJson;
        validateRequest.Signature = signature;
        final ListenableFuture<PlayFabErrors.PlayFabResult<PlayFabClientModels.ValidateGooglePlayPurchaseResult>> validateFuture =
                executorService.submit(new Callable<PlayFabErrors.PlayFabResult<PlayFabClientModels.ValidateGooglePlayPurchaseResult>>() {
                    @Override
                    public PlayFabErrors.PlayFabResult<PlayFabClientModels.ValidateGooglePlayPurchaseResult> call() throws Exception {
                        return PlayFabClientAPI.ValidateGooglePlayPurchase(validateRequest);
                    }
                });

        Futures.addCallback(validateFuture, new FutureCallback<PlayFabErrors.PlayFabResult<PlayFabClientModels.ValidateGooglePlayPurchaseResult>>() {
            @Override
            public void onSuccess(final PlayFabErrors.PlayFabResult<PlayFabClientModels.ValidateGooglePlayPurchaseResult> result) {
                // A null result counts as a retryable failure.
                if (result == null) {
                    if (callbacks != null) {
                        callbacks.onFailure(sku, false);
                    }
                    return;
                }

                if (result.Error != null) {
                    // A receipt the service reports as already used is treated as validated, so
                    // re-checking an accepted purchase still succeeds.
                    if (result.Error.pfErrorCode == PlayFabErrors.PlayFabErrorCode.ReceiptAlreadyUsed) {
                        if (callbacks != null) {
                            callbacks.onSuccess(sku);
                        }
                    } else {
                        if (callbacks != null) {
                            // Whether the caller should stop retrying is decided by
                            // IsPermanentError.
                            callbacks.onFailure(sku, IsPermanentError(result.Error));
                        }
                    }
                } else if (result.Result != null) {
                    if (callbacks != null) {
                        callbacks.onSuccess(sku);
                    }
                } else {
                    // Neither Error nor Result set: reported as retryable.
                    if (callbacks != null) {
                        callbacks.onFailure(sku, false);
                    }
                }
            }

            @Override
            public void onFailure(final Throwable t) {
                // An exception thrown by the request is always reported as retryable.
                if (callbacks != null) {
                    callbacks.onFailure(sku, false);
                }
            }
        }, executorService);
    }

    /**
     * Holds the monitor, so the outcome handlers, also synchronized, cannot clear loginFuture
     * until the new future has been stored.
     */
    private synchronized boolean LoginWithDeviceId() {
        if (loginResult != null) {
            return true;
        }

        if (loginFuture != null) {
            return true;
        }

        if (isPermanentLoginError) {
            return false;
        }

        final PlayFabClientModels.LoginWithAndroidDeviceIDRequest loginRequest = new PlayFabClientModels.LoginWithAndroidDeviceIDRequest();
        // Manufacturer and model are joined with no separator.
        loginRequest.AndroidDevice = Build.MANUFACTURER + Build.MODEL;
        loginRequest.AndroidDeviceId = "android_id";
        // Asks the service to create an account when none exists for this device ID.
        loginRequest.CreateAccount = true;
        loginRequest.OS = Build.VERSION.RELEASE;

        // Stored before the callback is attached, so later calls see a login in flight and return
        // true without starting another.
        loginFuture = executorService.submit(new Callable<PlayFabErrors.PlayFabResult<PlayFabClientModels.LoginResult>>() {
            @Override
            public PlayFabErrors.PlayFabResult<PlayFabClientModels.LoginResult> call() throws Exception {
                return PlayFabClientAPI.LoginWithAndroidDeviceID(loginRequest);
            }
        });

        Futures.addCallback(loginFuture, new FutureCallback<PlayFabErrors.PlayFabResult<PlayFabClientModels.LoginResult>>() {
            @Override
            public void onSuccess(final PlayFabErrors.PlayFabResult<PlayFabClientModels.LoginResult> result) {
                if (result == null) {
                    // Ends in OnLoginFailure(true), which blocks every later login attempt.
                    OnLoginFailure(true); // A missing result counts as a permanent failure
                    return;
                }

                if (result.Result != null) {
                    OnLoginSuccess(result);
                } else {
                    // A result with neither Result nor Error counts as permanent; otherwise
                    // IsPermanentError decides.
                    OnLoginFailure(result.Error == null || IsPermanentError(result.Error));
                }
            }

            @Override
            public void onFailure(final Throwable t) {
                // An exception leaves the flag false, so the next validation retries login.
                OnLoginFailure(false);
            }
        }, executorService);

        return true;
    }

    private synchronized void OnLoginSuccess(final PlayFabErrors.PlayFabResult<PlayFabClientModels.LoginResult> result) {
        // Clearing the future and flag leaves loginResult as the only state that short-circuits
        // later logins.
        loginFuture = null;
        loginResult = result.Result;
        isPermanentLoginError = false;
    }

    private synchronized void OnLoginFailure(final boolean isPermanent) {
        // Clearing the future lets the next validation start a new login unless isPermanent is
        // true.
        loginFuture = null;
        loginResult = null;
        isPermanentLoginError = isPermanent;
    }

    private static boolean IsPermanentError(final PlayFabErrors.PlayFabError e) {
        // Permanent only when the HTTP code is in 200..299 and the error code is not one of the
        // listed transient ones: httpCode 400 gives false, as does 200 with ConnectionError.
        return e.httpCode >= 200 && e.httpCode <= 299 &&
                e.pfErrorCode != PlayFabErrors.PlayFabErrorCode.Unknown &&
                e.pfErrorCode != PlayFabErrors.PlayFabErrorCode.ConnectionError &&
                e.pfErrorCode != PlayFabErrors.PlayFabErrorCode.JsonParseError &&
                e.pfErrorCode != PlayFabErrors.PlayFabErrorCode.UnkownError &&
                e.pfErrorCode != PlayFabErrors.PlayFabErrorCode.APIClientRequestRateLimitExceeded &&
                e.pfErrorCode != PlayFabErrors.PlayFabErrorCode.APIConcurrentRequestLimitExceeded &&
                e.pfErrorCode != PlayFabErrors.PlayFabErrorCode.ConcurrentEditError &&
                e.pfErrorCode != PlayFabErrors.PlayFabErrorCode.DataUpdateRateExceeded &&
                e.pfErrorCode != PlayFabErrors.PlayFabErrorCode.DownstreamServiceUnavailable &&
                e.pfErrorCode != PlayFabErrors.PlayFabErrorCode.InvalidAPIEndpoint &&
                e.pfErrorCode != PlayFabErrors.PlayFabErrorCode.OverLimit;
    }
}
