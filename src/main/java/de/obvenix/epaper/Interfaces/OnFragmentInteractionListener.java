/*
 * Fragment callbacks: a Uri, a request to start a fragment class with two int arguments and an
 * object, and requests for the abo or login dialog.
 */
package de.obvenix.epaper.Interfaces;

import android.net.Uri;

import de.obvenix.epaper.Models.IssuesModel;

public interface OnFragmentInteractionListener {
    void onFragmentInteraction(Uri uri);
    void runFragment(Class fragmentToStart, int fragmentArg1, int fragmentArg2, Object object);

    void openAboDialog(IssuesModel issuesModel);
    void openLoginDialog();
}
