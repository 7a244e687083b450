/*
 * Default Manager in which every callback is empty and every boolean callback returns false, so
 * subclasses override only the events they handle. It holds the Managers registry that subclasses
 * use for thread posting, the main activity and lookups of other managers.
 */
package com.bravador.dinhunter.managers;

import android.content.Intent;

public abstract class ManagerBase implements Manager {

    protected ManagerBase(Managers managers) {
        mManagers = managers;
    }

    @Override
    public void applicationOnPostInitialize() { }

    @Override
    public boolean mainActivityOnWindowFocusChanged(boolean hasFocus) {
        return false;
    }

    @Override
    public void mainActivityOnStart() { }

    @Override
    public void mainActivityOnResume() { }

    @Override
    public void mainActivityOnPause() { }

    @Override
    public void mainActivityOnStop() { }

    @Override
    public boolean mainActivityOnRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResult) {
        return false;
    }

    @Override
    public void mainActivityOnActivityResult(int requestCode, int resultCode, Intent data) { }

    @Override
    public boolean mainActivityOnBackPressed() {
        return false;
    }

    @Override
    public void mainActivityOnDestroy() { }

    /**
     * Set once in the constructor and shared by every subclass.
     */
    protected final Managers mManagers;

}
