/*
 * Wraps an EvivaLoginHelper and starts its login: the constructor copies the helper's context and
 * username, and start calls executeUserLogin.
 */
package de.obvenix.epaper.EvivaLoginUtils;

import android.content.Context;

public class SessionHelper {

    private EvivaLoginHelper mEvLoginHelper;
    private Context mContext;
    private String mUsername;
    private boolean mTimer;

    /**
     * The helper must not be null, because its getters are called right away.
     */
    public SessionHelper(EvivaLoginHelper evLoginHelper, boolean timer){
        mEvLoginHelper = evLoginHelper;
        mContext = mEvLoginHelper.getContext();
        mUsername = mEvLoginHelper.getUsername();
        mTimer = timer;
    }

    public void start()
    {
        mEvLoginHelper.executeUserLogin();
    }

}
