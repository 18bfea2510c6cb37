/*
 * A Fragment that carries an arbitrary user object and answers the toolbar delegate callbacks only
 * with debug log messages. newInstanceExt creates the fragment and stores userData in the public
 * mObject field. Each toolbar callback writes a "nicht implementiert" message under the TOOLBAR
 * tag and changes no state, so toolbar actions routed to this fragment have no visible effect.
 */
package de.obvenix.epaper.CostomControls;

import android.util.Log;

import androidx.fragment.app.Fragment;

import de.obvenix.epaper.Interfaces.BuildRubrikenMenu;
import de.obvenix.epaper.Interfaces.MainToolbarHelperDelegate;

public class M31FragmentExt extends Fragment implements MainToolbarHelperDelegate {
    public Object mObject = null;
    public Integer integer = 0;

    public static M31FragmentExt newInstanceExt(Object userData, BuildRubrikenMenu buildRubrikenMenu) {
        M31FragmentExt f = new M31FragmentExt();
        f.mObject = userData;
        return f;
    }

    @Override
    public void textSizeIncrease() {
        Log.d("TOOLBAR", "textSizeIncrease nicht implementiert!");
    }

    @Override
    public void textSizeDecrease() {
        Log.d("TOOLBAR", "textSizeDecrease nicht implementiert!");
    }

    @Override
    public void zuruebersicht() {
        Log.d("TOOLBAR", "zuruebersicht nicht implementiert!");
    }

    @Override
    public void toggleEinzelartikel(boolean isOn) {
        Log.d("TOOLBAR", "toggleEinzelartikel nicht implementiert!");
    }


}
