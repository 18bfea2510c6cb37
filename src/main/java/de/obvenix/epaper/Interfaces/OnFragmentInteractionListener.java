package de.obvenix.epaper.Interfaces;

import android.net.Uri;

import de.obvenix.epaper.Models.IssuesModel;

/**
 * Host callbacks from fragments, used to start other screens and to open the subscription and
 * login dialogs.
 */
public interface OnFragmentInteractionListener {
    void onFragmentInteraction(Uri uri);
    void runFragment(Class fragmentToStart, int PROSPEKTEACTIVITIY, int Intent_Flag, Object intentobject);

    void openAboDialog(IssuesModel issuesModel);
    void openLoginDialog();
}
