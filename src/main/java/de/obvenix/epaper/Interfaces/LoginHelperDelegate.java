/*
 * Login outcome callbacks: a UserModel on success, a window title and button code on failure, and
 * session list, register flag, helper, domain, user id and token in aboveMaxAllowedSessions.
 */
package de.obvenix.epaper.Interfaces;

import de.obvenix.epaper.EvivaLoginUtils.EvivaLoginHelper;
import de.obvenix.epaper.EvivaLoginUtils.UserModel;

import java.util.ArrayList;

public interface LoginHelperDelegate {
    void userIsLoggedIn(UserModel user);
    void userLoginFailed(String loginWindowTitel, int positivbuttoncode);
    void aboveMaxAllowedSessions(ArrayList<String> sessions, boolean registerSession, EvivaLoginHelper helper, String domain, String userid, String token);
    void resumeSession();
}
