/*
 * Keeps Facebook login, logout and feed publishing as empty methods, so every call does nothing.
 */
package com.bravador.dinhunter.managers;

import com.bravador.dinhunter.Constants;

public final class FacebookManager extends ManagerBase implements Constants
{
    public FacebookManager(Managers managers)
    {
        super(managers);
    }

    public void logIn()
    {

    }

    public void logOut()
    {

    }

    public void publishFeed(String title, String description)
    {

    }
}
