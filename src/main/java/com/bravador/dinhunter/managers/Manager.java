/*
 * Callbacks every manager receives. In the managers shown, a true result from a boolean callback
 * means the manager consumed the event, as when a back press closes the web view.
 */
package com.bravador.dinhunter.managers;

import android.content.Intent;

public interface Manager {

    void applicationOnPostInitialize();
    boolean mainActivityOnWindowFocusChanged(boolean hasFocus);
    void mainActivityOnStart();
    void mainActivityOnResume();
    void mainActivityOnPause();
    void mainActivityOnStop();
    boolean mainActivityOnRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResult);
    void mainActivityOnActivityResult(int requestCode, int resultCode, Intent data);
    boolean mainActivityOnBackPressed();
    void mainActivityOnDestroy();

}
