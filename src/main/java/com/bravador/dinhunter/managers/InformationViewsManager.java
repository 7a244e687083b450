/*
 * Shows a full-size WebView over the main activity's help layout, and shows toast alerts. The
 * loading spinner covers the page while it loads. showWebView posts to the UI thread and builds
 * the view through createWebView when none is attached. It then sets the CustomWebViewClient's
 * navigation filter and scroll target and starts the load with the view invisible and the main UI
 * hidden. The client's finish and error callbacks hide the spinner and reveal the view. The back
 * button tears the view down and restores the main UI, and regaining focus while it exists hides
 * the main UI again. mWebView and mWebViewClient are accessed under this manager's lock.
 */
package com.bravador.dinhunter.managers;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bravador.dinhunter.DinHunterAndroid;

import java.util.Arrays;

public final class InformationViewsManager extends ManagerBase {

    /**
     * Both size fractions are 1.00, so the view takes the frame layout's full current width and
     * height.
     */
    private static final float WEB_VIEW_H_PERCENT = 1.00f;
    private static final float WEB_VIEW_W_PERCENT = 1.00f;
    /**
     * Applied on top of the caller's zoom and divided out of the caller's scroll offsets in
     * showWebView.
     */
    private static final float WEB_VIEW_ADDITIONAL_ZOOM_FACTOR = 2.0f;


    /**
     * Filters link navigation against a whitelist. When a page finishes or fails, it hides the
     * spinner and makes the view visible, and onPageFinished also applies a pending scroll
     * position.
     */
    private static class CustomWebViewClient extends WebViewClient {
        public CustomWebViewClient(LoadingViewManager loadingViewManager) {
            this.loadingViewManager = loadingViewManager;
        }

        /**
         * Resets the scroll target to -1, which onPageFinished treats as no scroll, so a desired
         * position must be set after this call.
         */
        public void setAllowedUrls(String[] allowedUrls) {
            this.allowedUrls = allowedUrls;
            scrollX = -1;
            scrollY = -1;
        }

        public void setNavigationAllowed(boolean isNavigationAllowed) {
            this.isNavigationAllowed = isNavigationAllowed;
        }

        public void setDesiredScrollPosition(int scrollX, int scrollY) {
            this.scrollX = scrollX;
            this.scrollY = scrollY;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (loadingViewManager != null) {
                loadingViewManager.hideSpinner();
            }
            // A negative coordinate, as left by setAllowedUrls, skips the scroll.
            if (scrollX >= 0 && scrollY >= 0) {
                view.scrollTo(scrollX, scrollY);
            }
            // showWebView makes the view invisible when a load starts, and this reveals it only
            // once the content is ready.
            view.setVisibility(View.VISIBLE);
            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            if (loadingViewManager != null) {
                loadingViewManager.hideSpinner();
            }
            // Errors also reveal the view and hide the spinner, so the user is not left behind an
            // endless spinner.
            view.setVisibility(View.VISIBLE);
            super.onReceivedError(view, request, error);
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            if (loadingViewManager != null) {
                loadingViewManager.hideSpinner();
            }
            view.setVisibility(View.VISIBLE);
            super.onReceivedHttpError(view, request, errorResponse);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return !isNavigationAllowed && (allowedUrls == null || !Arrays.asList(allowedUrls).contains(request.getUrl().toString()));
        }

        private final LoadingViewManager loadingViewManager;
        private boolean isNavigationAllowed;
        private String[] allowedUrls;
        private int scrollX;
        private int scrollY;
    }


    public InformationViewsManager(Managers managers) {
        super(managers);
    }

    /**
     * Consumes the back press only while a web view exists. It stops and destroys the view,
     * detaches it from the help layout, clears both fields so the next showWebView builds a fresh
     * one, hides the spinner and restores the main UI. If the activity is gone it returns false
     * and leaves the view in place.
     */
    @Override
    public synchronized boolean mainActivityOnBackPressed() {
        if (mWebView != null) {
            DinHunterAndroid mainActivity = mManagers.getMainActivity();
            if (mainActivity == null) {
                return false;
            }
            mWebView.stopLoading();
            mWebView.setVisibility(View.GONE);
            mainActivity.getHelpLayout().removeView(mWebView);
            mWebView.destroyDrawingCache();
            mWebView.destroy();
            mWebView = null;
            mWebViewClient = null;

            LoadingViewManager loadingViewManager = mManagers.getManager(LoadingViewManager.class);
            if (loadingViewManager != null) {
                loadingViewManager.hideSpinner();
            }
            mainActivity.SetMainViewUIVisibility(true);
            return true;
        }
        return false;
    }

    /**
     * When focus returns while the web view is open, the main UI is hidden again so it stays
     * behind the page.
     */
    @Override
    public synchronized boolean mainActivityOnWindowFocusChanged(boolean hasFocus) {
        if (hasFocus && mWebView != null) {
            DinHunterAndroid mainActivity = mManagers.getMainActivity();
            if (mainActivity != null) {
                mainActivity.SetMainViewUIVisibility(false);
                return true;
            }
        }
        return false;
    }

    /**
     * The outer lock only covers posting. The lambda takes this manager's lock again when it runs
     * on the UI thread.
     */
    public synchronized void showAlertToast(String text) {
        mManagers.runOnUiThread(() -> {
            synchronized (this) {
                if (mManagers.getMainActivity() == null) {
                    return;
                }
                Toast toast = Toast.makeText(mManagers.getMainActivity(), text, Toast.LENGTH_LONG);
                View toastView = toast.getView();
                // The instanceof test also skips a null toast view, in which case the text keeps
                // its default alignment.
                if (toastView instanceof ViewGroup) {
                    ViewGroup toastViewGroup = (ViewGroup) toastView;
                    if (toastViewGroup.getChildCount() > 0) {
                        View childView = toastViewGroup.getChildAt(0);
                        if (childView instanceof TextView) {
                            ((TextView) childView).setGravity(Gravity.CENTER);
                        }
                    }
                }
                toast.show();
            }
        });
    }

    /**
     * When allowOnlyCommunityWindow is true, link navigation is left unrestricted. When it is
     * false, navigation is limited to url itself.
     */
    public synchronized void showWebView(String url, boolean allowOnlyCommunityWindow, float desiredZoom, float desiredScrollX, float desiredScrollY) {
        mManagers.runOnUiThread(() -> {
            synchronized (this) {
                DinHunterAndroid mainActivity = mManagers.getMainActivity();
                if (mainActivity == null) {
                    return;
                }

                // The view is rebuilt if the back button destroyed it or it is no longer a child
                // of the help layout.
                if (mWebView == null || mainActivity.getHelpLayout().indexOfChild(mWebView) == -1) {
                    createWebView(mainActivity);
                }
                // Without the layouts, or when the view can't be made, there is nothing to show.
                if (mWebView == null || mWebViewClient == null) {
                    return;
                }

                mWebViewClient.setNavigationAllowed(allowOnlyCommunityWindow);
                if (!allowOnlyCommunityWindow) {
                    mWebViewClient.setAllowedUrls(new String[]{ url });
                }
                // Offsets are divided by the zoom factor and truncated, so 301 becomes 150. They
                // are applied in onPageFinished.
                mWebViewClient.setDesiredScrollPosition( (int)(desiredScrollX / WEB_VIEW_ADDITIONAL_ZOOM_FACTOR), (int)(desiredScrollY / WEB_VIEW_ADDITIONAL_ZOOM_FACTOR) );

                // The initial scale is a percentage: a zoom of 1.5 gives 1.5 × 2 × 100 = 300.
                mWebView.setInitialScale( (int)(desiredZoom * WEB_VIEW_ADDITIONAL_ZOOM_FACTOR * 100.0f) );
                mWebView.loadUrl(url);
                mainActivity.SetMainViewUIVisibility(false);

                // The view stays invisible with the spinner up until the client's finish or error
                // callback reveals it. showSpinner(false) does not make the spinner consume back
                // presses, so back can still close the view.
                mWebView.setVisibility(View.INVISIBLE);
                LoadingViewManager loadingViewManager = mManagers.getManager(LoadingViewManager.class);
                if (loadingViewManager != null) {
                    loadingViewManager.showSpinner(false);
                }
            }
        });
    }

    /**
     * Builds the web view sized to the GL frame layout and attaches it to the help layout, with a
     * new client bound to the spinner manager. Returns without building anything when either
     * layout is missing.
     */
    private void createWebView(DinHunterAndroid mainActivity) {
        try {
            FrameLayout glViewFrameLayout = mainActivity.getGlViewFrameLayout();
            RelativeLayout rl = mainActivity.getHelpLayout();
            if (glViewFrameLayout == null || rl == null) {
                return;
            }

            // This is the layout's current size, which is 0 before it has been laid out.
            int width = glViewFrameLayout.getWidth();
            int height = glViewFrameLayout.getHeight();

            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int)(width * WEB_VIEW_W_PERCENT) , (int)(height * WEB_VIEW_H_PERCENT));
            // The four alignment rules pin the view to every edge of the help layout.
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

            mWebView = new WebView(mainActivity);
            mWebView.setLayoutParams(lp);
            mWebView.setPadding(0, 0, 0, 0);
            mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

            LoadingViewManager loadingViewManager = mManagers.getManager(LoadingViewManager.class);
            mWebViewClient = new CustomWebViewClient(loadingViewManager);
            mWebView.setWebViewClient(mWebViewClient);

            rl.addView(mWebView);
        }
        catch (Exception e) {
            // On any failure the view reference is dropped, so showWebView returns early instead
            // of using it.
            if (mWebView != null) {
                mWebView = null;
            }
        }
    }

    /**
     * Null whenever no web view is open. It is set only in createWebView and cleared on a back
     * press.
     */
    private WebView mWebView;
    private CustomWebViewClient mWebViewClient;
}
