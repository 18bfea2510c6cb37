/*
 * Login step of the tutorial: it signs the user in through EvivaLoginHelper and shows the result.
 * When the view is built, it logs in automatically with a user stored in DBConnect or, failing
 * that, with legacy login data, and prefills the fields. Otherwise the user types credentials and
 * taps the login button. Each attempt builds an EvivaLoginHelper with this fragment as its
 * LoginHelperDelegate and runs it through a SessionHelper. The outcome comes back through
 * userIsLoggedIn, userLoginFailed or aboveMaxAllowedSessions, each of which stops the progress bar
 * shown at the start. These callbacks use the view fields, so they rely on onCreateView having run
 * first.
 */
package de.obvenix.epaper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import de.obvenix.epaper.CostomControls.M31FragmentExt;
import de.obvenix.epaper.EvivaLoginUtils.EvivaLoginHelper;
import de.obvenix.epaper.EvivaLoginUtils.SessionHelper;
import de.obvenix.epaper.EvivaLoginUtils.UserModel;
import de.obvenix.epaper.EvivaLoginUtils.UserProductsModel;
import de.obvenix.epaper.Interfaces.LoginHelperDelegate;
import de.obvenix.epaper.Interfaces.OnFragmentInteractionListener;
import de.obvenix.epaper.util.AppController;
import de.obvenix.epaper.util.DBConnect;
import de.obvenix.epaper.util.FirebaseOpts;

import java.util.ArrayList;
import java.util.Map;

public class TutorialPage3 extends M31FragmentExt implements LoginHelperDelegate {
    // the fragment initialization parameters
    private static final String ARG_INPUT = "frag_args_1_string";
    private static final String ARG_INPUT2 = "frag_args_2_string";

    private Integer mParam1;
    private Integer mParam2;

    private OnFragmentInteractionListener mListener;

    private EvivaLoginHelper loginHelper;

    private LinearLayout anmelden_layout;
    private LinearLayout anmelden_layout_finished;
    private Button anmelde_btn;
    private Button weiter_btn;

    private TextView textview_hallo;
    private TextView textview_salutation;
    private TextView textview_surname;
    private TextView textview_custid;
    private TextView textview_produkte;

    private EditText benutzername_edit;
    private EditText passwort_edit;

    private ProgressBar prgbar_anmeldung;

    private DBConnect mDB;

    private ViewPager mViewpager;

    public TutorialPage3() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getInt(ARG_INPUT);
            mParam2 = getArguments().getInt(ARG_INPUT2);
        }

        // initialize runs with the application context right before getInstance is read. mDB is
        // then used in onCreateView to read the stored user and the legacy data.
        DBConnect.initialize(getContext().getApplicationContext());
        mDB = DBConnect.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootview = inflater.inflate(R.layout.fragment_tutorial_page3, container, false);

        benutzername_edit = rootview.findViewById(R.id.benutzername_edit);
        passwort_edit = rootview.findViewById(R.id.passwort_edit);
        prgbar_anmeldung = rootview.findViewById(R.id.prgbar_anmeldung);
        weiter_btn = rootview.findViewById(R.id.weiter_btn);
        anmelde_btn = rootview.findViewById(R.id.anmelde_btn);
        anmelden_layout = rootview.findViewById(R.id.anmelden_layout);
        anmelden_layout_finished = rootview.findViewById(R.id.anmelden_layout_finished);
        textview_hallo = rootview.findViewById(R.id.textview_hallo);
        textview_salutation = rootview.findViewById(R.id.textview_salutation);
        textview_surname = rootview.findViewById(R.id.textview_surname);
        textview_custid = rootview.findViewById(R.id.textview_custid);
        textview_produkte = rootview.findViewById(R.id.textview_produkte);
        Button zurueck_btn = rootview.findViewById(R.id.zurueck_btn);

        UserModel storedUser = mDB.getUser();
        Map<String, String> legacy_data = mDB.getLegacyLoginData();

        // A stored user takes priority. Legacy data is only tried when no user is stored and the
        // map has entries, and with neither the form stays empty for a manual login. Both
        // automatic paths put the credentials into the fields before starting.
        if (storedUser == null && !legacy_data.isEmpty()) {

            benutzername_edit.setText(legacy_data.get("login"));
            passwort_edit.setText(legacy_data.get("password"));

            // This helper is a local variable. Only the manual login below keeps its helper in the
            // loginHelper field.
            EvivaLoginHelper loginhelper = new EvivaLoginHelper(AppController.getInstance(), legacy_data.get("login"), legacy_data.get("password"), true, TutorialPage3.this);
            prgbar_anmeldung.setIndeterminate(true);
            prgbar_anmeldung.setVisibility(View.VISIBLE);
            SessionHelper sh = new SessionHelper(loginhelper, false);
            sh.start();


        } else if (storedUser != null) {
            // The stored-user path also needs an AppController instance to build the helper.
            // Without one, no login starts.
            if (AppController.getInstance() != null) {

                benutzername_edit.setText(storedUser.login);
                passwort_edit.setText(storedUser.passwort);

                EvivaLoginHelper loginhelper = new EvivaLoginHelper(AppController.getInstance(), storedUser.login, storedUser.passwort, true, TutorialPage3.this);
                prgbar_anmeldung.setIndeterminate(true);
                prgbar_anmeldung.setVisibility(View.VISIBLE);
                SessionHelper sh = new SessionHelper(loginhelper, false);
                sh.start();
            }
        }

        anmelde_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String username = benutzername_edit.getText().toString();
                String password = passwort_edit.getText().toString();

                if (AppController.getInstance() != null) {
                    loginHelper =  new EvivaLoginHelper(AppController.getInstance(), username, password, true, TutorialPage3.this);
                    // The helper is created and stored even for empty input. The login, with its
                    // progress bar, only starts when both username and password are non-empty, so
                    // a tap with an empty field shows nothing.
                    if (!username.equals("") && !password.equals("")) {

                        prgbar_anmeldung.setIndeterminate(true);
                        prgbar_anmeldung.setVisibility(View.VISIBLE);
                        SessionHelper sh = new SessionHelper(loginHelper, false);
                        sh.start();
                    }
                }

            }
        });

        // Position 3 is the fourth page and position 1 the second page in TutorialActivity's
        // adapter. Both buttons do nothing until setViewpager has been called.
        weiter_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mViewpager != null) {
                    mViewpager.setCurrentItem(3, true);
                }
            }
        });

        zurueck_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mViewpager != null) {
                    mViewpager.setCurrentItem(1, true);
                }
            }
        });

        // Touching the page hides the soft keyboard. Returning false leaves the event unconsumed,
        // so the touch still reaches the normal handling.
        rootview.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyboard(v);
                return false;
            }
        });

        return rootview;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public void setViewpager(ViewPager viewPager){
        this.mViewpager = viewPager;
    }

    @Override
    public void userIsLoggedIn(UserModel user) {

        FragmentActivity fragmentActivity = getActivity();
        if (fragmentActivity != null) {
            try {
                // The analytics event carries the customer id as a number. When custid does not
                // parse as an int, the catch sends the same event with 0 instead: for example,
                // custid "123" sends 123 and "A-12" sends 0.
                FirebaseOpts.sendFirebaseAnalytics(
                        new FirebaseOpts.AnalyticsEvent(
                                Integer.parseInt(user.custid),
                                "LOGIN",
                                "USER_LOGIN",
                                user.login,
                                1,
                                "event_login"
                        ),
                        fragmentActivity);
            }
            catch (NumberFormatException n) {
                FirebaseOpts.sendFirebaseAnalytics(
                        new FirebaseOpts.AnalyticsEvent(
                                0,
                                "LOGIN",
                                "USER_LOGIN",
                                user.login,
                                1,
                                "event_login"
                        ),
                        fragmentActivity
                );
            }
        }

        // After a login, the form is replaced by the finished layout and the progress bar is
        // stopped.
        anmelde_btn.setText("Abmelden");
        weiter_btn.setText("Weiter");

        prgbar_anmeldung.setIndeterminate(false);
        prgbar_anmeldung.setVisibility(View.GONE);
        anmelden_layout.setVisibility(View.GONE);
        anmelden_layout_finished.setVisibility(View.VISIBLE);

        if (user != null) {

            textview_hallo.setText("Hallo, " + user.givenname + " " + user.surname);
            textview_salutation.setText(user.salutation);
            textview_surname.setText(user.givenname + " " + user.surname);
            textview_custid.setText(user.subscriptionnumber);
            String produkte = "";

            // Product names are joined one per line with a trailing newline, so products "A" and
            // "B" give "A\nB\n". An empty product list leaves the text empty.
            for (UserProductsModel produkt : user.userProducts) {
                produkte = produkte + produkt.productname + "\n";
            }
            textview_produkte.setText(produkte);
        }
    }

    /**
     * Required by LoginHelperDelegate. This page does nothing when a session is resumed.
     */
    @Override
    public void resumeSession() {

    }

    @Override
    public void userLoginFailed(String message, int responseCode) {
        // A failed login deletes the stored user through AppController. The toast shows a fixed
        // message about a wrong username or password whenever the delegate passes a non-empty
        // message. The message text itself is never shown.
        if (AppController.getInstance() != null) {
            AppController.getInstance().deleteUser();
        }

        if (!message.isEmpty()) {
            Toast.makeText(getActivity(), "Benutzername oder/und Passwort nicht korrekt!", Toast.LENGTH_LONG).show();
        }
        prgbar_anmeldung.setIndeterminate(false);
        prgbar_anmeldung.setVisibility(View.GONE);
    }

    @Override
    public void aboveMaxAllowedSessions(ArrayList<String> devices, boolean silent, EvivaLoginHelper helper, String message, String login, String password) {
        // With silent set, the stored user is deleted and only the progress bar is stopped, with
        // no dialog. Otherwise a non-cancelable dialog shows the given message until OK is
        // pressed. The dialog is skipped when the fragment has no activity, but the progress bar
        // is stopped in every branch.
        if (silent) {
            AppController.getInstance().deleteUser();
            prgbar_anmeldung.setIndeterminate(false);
            prgbar_anmeldung.setVisibility(View.GONE);
        } else {
            if (getActivity() != null) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                alertDialogBuilder.setTitle("Maximale Geräte");
                alertDialogBuilder
                        .setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });

                alertDialogBuilder.create().show();
            }
            prgbar_anmeldung.setIndeterminate(false);
            prgbar_anmeldung.setVisibility(View.GONE);
        }
    }

    /**
     * Hides the soft keyboard of the window the given view belongs to. HIDE_NOT_ALWAYS leaves the
     * keyboard open if it was shown with SHOW_FORCED.
     */
    protected void hideKeyboard(View view)
    {
        if (getActivity() != null) {
            InputMethodManager in = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (in != null) {
                in.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

}
