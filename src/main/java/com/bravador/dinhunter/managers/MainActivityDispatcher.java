/*
 * Entry points the main activity calls for its lifecycle and input events, one for each Manager
 * callback with the same name after the dispatch prefix.
 */
package com.bravador.dinhunter.managers;

import android.content.Intent;

public interface MainActivityDispatcher {

    boolean dispatchMainActivityOnWindowFocusChanged(boolean hasFocus);
    void dispatchMainActivityOnStart();
    void dispatchMainActivityOnResume();
    void dispatchMainActivityOnPause();
    void dispatchMainActivityOnStop();
    boolean dispatchMainActivityOnRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResult);
    void dispatchMainActivityOnActivityResult(int requestCode, int resultCode, Intent data);
    boolean dispatchMainActivityOnBackPressed();
    void dispatchMainActivityOnDestroy();

}
