/*
 * Shows the account screen as a fragment: a login form when AppController holds no user, otherwise
 * the user's name, e-mail, customer number, products and avatar. A login runs through an
 * EvivaLoginHelper started by a SessionHelper, and its result comes back through the
 * LoginHelperDelegate callbacks userIsLoggedIn, userLoginFailed and aboveMaxAllowedSessions. Those
 * callbacks switch the visible layout blocks and stop the progress bar. onCreate runs before
 * onCreateView and builds the BillingClient and the Picasso instance that the view code uses; the
 * billing client opens short connections to list subscription purchases into the product field.
 * The device list dialog is filled from a Volley POST to the device endpoint.
 */
package de.obvenix.epaper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.volley.VolleyError;
import com.squareup.picasso.Picasso;

import de.obvenix.epaper.ArrayAdapter.GerateListArrayAdapter;
import de.obvenix.epaper.CostomControls.M31FragmentExt;
import de.obvenix.epaper.EvivaLoginUtils.EvivaLoginHelper;
import de.obvenix.epaper.EvivaLoginUtils.SessionHelper;
import de.obvenix.epaper.EvivaLoginUtils.UserModel;
import de.obvenix.epaper.EvivaLoginUtils.UserProductsModel;
import de.obvenix.epaper.Interfaces.LoginHelperDelegate;
import de.obvenix.epaper.Interfaces.OnFragmentInteractionListener;
import de.obvenix.epaper.Interfaces.VolleyPostResponseDelegate;
import de.obvenix.epaper.Models.Device;
import de.obvenix.epaper.util.AppConfig;
import de.obvenix.epaper.util.AppController;
import de.obvenix.epaper.util.DBConnect;
import de.obvenix.epaper.util.FirebaseOpts;
import de.obvenix.epaper.util.M31Utils;
import de.obvenix.epaper.util.NetworkUtils;
import de.obvenix.epaper.util.PostRequestWithVolley;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the billing client's purchase listener, set in onCreate, and as the delegate handed to
 * EvivaLoginHelper when the login button is pressed.
 */
public class ProfilPage extends M31FragmentExt implements  LoginHelperDelegate, PurchasesUpdatedListener {




    /**
     * Filled from the fragment's int arguments in onCreate and left null when there are no
     * arguments; getInt gives 0 for a key that is missing from a present bundle.
     */
    private Integer mParam1;
    private Integer mParam2;

    private ImageView profilimage;
    private TextView vollname;
    private TextView email;
    private TextView product;
    private TextView kndnr;
    private EditText benutzernameedit;
    private EditText passwortedit;
    private ProgressBar loading_img;
    private LinearLayout geraeteliste_btn;
    /**
     * Made visible only when the stored user's accesslevel is below AppConfig.minaccesslevel.
     */
    private TextView abo_ungueltig;

    /**
     * switchprofil holds the profile data and switchprofil_login the login form; the code shows
     * exactly one of the two.
     */
    private LinearLayout switchprofil;
    private LinearLayout switchprofil_login;
    /**
     * Made visible only in userIsLoggedIn, and hidden again on logout or a failed login.
     */
    private LinearLayout switchprofil_kontakt;

    /**
     * Set to null in onDetach, so each billing callback checks it for null before it uses it.
     */
    private BillingClient mBillingClient;

    private DBConnect mDB;
    private SharedPreferences pref;

    /**
     * Stays null if Picasso.get() throws, because that exception is swallowed in onCreate.
     */
    private Picasso mPicasso;

    private OnFragmentInteractionListener mListener;

    /**
     * Compared with the integer "status" field of the device list response; device entries are
     * parsed only when the two are equal.
     */
    int REQUEST_SUCCESS = 0x00000101;
    int REQUEST_FAILURE = 0x00001000;



    public ProfilPage() {
    }




    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getInt("frag_args_1_string");
            mParam2 = getArguments().getInt("frag_args_2_string");
        }

        // initialize receives the application context before getInstance is called on the next
        // step.
        DBConnect.initialize(getContext().getApplicationContext());

        mDB = DBConnect.getInstance();

        if(getContext()!=null&&getContext().getApplicationContext()!=null) {
            pref = getContext().getApplicationContext().getSharedPreferences("appconfig", Context.MODE_PRIVATE);
        }


        // The builder needs enablePendingPurchases before build; setListener(this) routes purchase
        // updates to onPurchasesUpdated.
        mBillingClient = BillingClient.newBuilder(getContext().getApplicationContext()).enablePendingPurchases().setListener(this).build();

        if (getActivity() != null) {
            // Screen-open analytics use customer id 0 because no user is involved in this event.
            FirebaseOpts.sendFirebaseAnalytics(new FirebaseOpts.AnalyticsEvent(0, "SCREEN", "SCREEN_OPEN", "Benutzerprofil", 1, "event_screen"),getActivity());
        }

        try {
            if(getContext()!=null&&getContext().getApplicationContext()!=null) {
                mPicasso = Picasso.get();
            }
        }catch (Exception e){

        }


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {



        View fragment_profil = inflater.inflate(R.layout.fragment_profil_page, container, false);

        vollname = fragment_profil.findViewById(R.id.vollname_textview);
        email = fragment_profil.findViewById(R.id.email_textview);
        kndnr = fragment_profil.findViewById(R.id.kndnr_textview);
        product = fragment_profil.findViewById(R.id.product_textview);
        profilimage = fragment_profil.findViewById(R.id.profilimage);
        switchprofil = fragment_profil.findViewById(R.id.switchprofil);
        loading_img = fragment_profil.findViewById(R.id.loadingimage);
        switchprofil_login = fragment_profil.findViewById(R.id.switchprofil_login);
        switchprofil_kontakt = fragment_profil.findViewById(R.id.switchprofil_kontakt);
        abo_ungueltig = fragment_profil.findViewById(R.id.abo_ungueltig);
        geraeteliste_btn = fragment_profil.findViewById(R.id.geraeteliste_btn);
        RelativeLayout aboerwerben_btn = fragment_profil.findViewById(R.id.aboerwerben_btn);
        RelativeLayout gutscheincode_btn = fragment_profil.findViewById(R.id.gutscheincode_btn);

        benutzernameedit = fragment_profil.findViewById(R.id.benutzername_edit);
        passwortedit = fragment_profil.findViewById(R.id.passwort_edit);
        Button anmelde_btn = fragment_profil.findViewById(R.id.anmelde_btn);
        Button abmelde_btn = fragment_profil.findViewById(R.id.abmelde_btn);

        // Stays null when AppController has no instance or no stored user, and the profile block
        // further down is then skipped.
        UserModel userdatamodel = null;

        if(AppController.getInstance()!= null) {
            userdatamodel = AppController.getInstance().getUserdatamodel();
        }

        // The profile block below uses this snapshot.
        final UserModel finalUserdatamodel = userdatamodel;
        // Reads the user again at click time. If there is a user and an activity, it sends a
        // logoff event, starts the server logout for that session and removes the user from
        // AppController. The login form is shown in every case, even when no user was stored.
        abmelde_btn.setOnClickListener(v -> {
            // the user logged in now, also when the login happened on this screen
            UserModel loggedInUser = AppController.getInstance().getUserdatamodel();
            if (loggedInUser !=null&&getActivity()!=null) {

                try {
                    // A customer id that is not numeric, for example "K12", makes parseInt throw,
                    // so the same event is sent with id 0.
                    FirebaseOpts.sendFirebaseAnalytics(new FirebaseOpts.AnalyticsEvent(Integer.parseInt(loggedInUser.custid), "LOGIN", "USER_LOGOFF", loggedInUser.login, 1, "event_login"), getActivity());
                }catch (NumberFormatException e){
                    FirebaseOpts.sendFirebaseAnalytics(new FirebaseOpts.AnalyticsEvent(0, "LOGIN", "USER_LOGOFF", loggedInUser.login, 1, "event_login"), getActivity());
                }


                if(getContext()!=null&&getContext().getApplicationContext()!=null) {
                    EvivaLoginHelper helper = new EvivaLoginHelper(getContext().getApplicationContext(), loggedInUser.login, loggedInUser.passwort,true, null);

                    helper.logOutUser(loggedInUser.session, true, "","");

                    // With the user removed, the device list button does nothing and a rebuilt
                    // view starts on the login form.
                    AppController.getInstance().deleteUser();
                }

            }

            switchprofil_login.setVisibility(View.VISIBLE);
            switchprofil.setVisibility(View.GONE);
            switchprofil_kontakt.setVisibility(View.GONE);


        });

        // The helper is built on every click but started only when both fields are non-empty. An
        // empty password does nothing and shows no message. The spinner stays on until one of the
        // delegate callbacks hides it.
        anmelde_btn.setOnClickListener(v -> {

            String benutzername = benutzernameedit.getText().toString();
            String passwort = passwortedit.getText().toString();

            EvivaLoginHelper helper = new EvivaLoginHelper(AppController.getInstance(),benutzername,passwort, true, ProfilPage.this);

            if(!benutzername.equals("") && !passwort.equals("")) {

                loading_img.setVisibility(View.VISIBLE);
                loading_img.setIndeterminate(true);
                // SessionHelper drives the helper, and its outcome reaches this fragment through
                // the delegate passed to the helper above.
                SessionHelper sessionhelper = new SessionHelper(helper, false);
                sessionhelper.start();

            }

        });

        // Chooses the initial block from the stored user; switchprofil_kontakt is left as the
        // layout defines it on this path.
        UserModel usermodel = AppController.getInstance().getUserdatamodel();
        if(usermodel!=null) {
            switchprofil_login.setVisibility(View.GONE);
            switchprofil.setVisibility(View.VISIBLE);
            setViewUserData(usermodel);
        }else{
            switchprofil_login.setVisibility(View.VISIBLE);
            switchprofil.setVisibility(View.GONE);
        }

        aboerwerben_btn.setOnClickListener(v -> {

            Intent i = new Intent(Intent.ACTION_VIEW);
            // Hands the subscription URL from AppConfig to any app that handles ACTION_VIEW.
            i.setData(Uri.parse(AppConfig.urlWebsiteAbo));
            startActivity(i);

        });


        gutscheincode_btn.setOnClickListener(v -> openAlertWindow());

        // Repeats the profile fill from the snapshot and also sets the access warning, the sized
        // avatar and the billing lookups.
        if(getContext()!=null&&getContext().getApplicationContext()!=null) {
            if (finalUserdatamodel != null) {

                if(finalUserdatamodel.accesslevel < AppConfig.minaccesslevel){
                    abo_ungueltig.setVisibility(View.VISIBLE);
                }else{
                    abo_ungueltig.setVisibility(View.GONE);
                }

				vollname.setText(finalUserdatamodel.givenname + " " + finalUserdatamodel.surname);
				email.setText(finalUserdatamodel.email);
				kndnr.setText(finalUserdatamodel.custid);


                // A one-element array, because the anonymous billing listener can only capture
                // effectively final locals yet must append to the text. Products "A" and "B" give
                // "A\nB": i counts the index so the last name gets no newline.
                String[] productstring = {""};
                int i=0;
                for (UserProductsModel p :finalUserdatamodel.userProducts) {
                    productstring[0] += p.productname;
                    if (i < finalUserdatamodel.userProducts.size() - 1){
                        productstring[0] += "\n";
                    }
                    i++;
                }


                if(mBillingClient!=null){
                    // Opens one billing connection that appends a newline and the package name of
                    // each subscription purchase to productstring[0]. The connection is ended
                    // after the query whenever it is still ready.
                    mBillingClient.startConnection(new BillingClientStateListener() {
                        @Override
                        public void onBillingSetupFinished(BillingResult billingResult) {
                            if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK && mBillingClient != null) {


                                Purchase.PurchasesResult result = mBillingClient.queryPurchases(BillingClient.SkuType.SUBS);

                                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                    List<Purchase> purchases = result.getPurchasesList();
                                    for (Purchase p :purchases) {
                                        productstring[0] += "\n" + p.getPackageName();
                                    }
                                }

                            }
                            if(mBillingClient!=null&&mBillingClient.isReady()){
                                mBillingClient.endConnection();
                            }
                        }
                        @Override
                        public void onBillingServiceDisconnected() {
                        }
                    });
                }

				product.setText(productstring[0]);


				// Gravatar image for the user's e-mail; d=404 makes a missing avatar fall back to the error icon
				String profileimageurl = "https://secure.gravatar.com/avatar/" + M31Utils.getMD5Hash(finalUserdatamodel.email) + "?s=300&r=pg&d=404";
                // NetworkUtils decides whether network images may load; otherwise the local login
                // icon is shown. resize with height 0 keeps the aspect ratio at the configured
                // width, and onlyScaleDown leaves smaller images unenlarged.
                if(NetworkUtils.getInstance(getContext().getApplicationContext()).isLoadImagesAllowed()) {
                    mPicasso.load(profileimageurl).error(R.drawable.loginicon_schwarz).resize(AppConfig.getMaximagesize(getContext().getApplicationContext()), 0).onlyScaleDown().into(profilimage);
                } else {
                    mPicasso.load(R.drawable.loginicon_schwarz).resize(AppConfig.getMaximagesize(getContext().getApplicationContext()), 0).onlyScaleDown().into(profilimage);
                }
			}

            // A second connection runs whenever a context exists, with or without a user. It
            // replaces the product text with the SKUs of the subscription purchases.
            if(mBillingClient!=null) {
                mBillingClient.startConnection(new BillingClientStateListener() {
                    @Override
                    public void onBillingSetupFinished(BillingResult billingResult) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {


                            Purchase.PurchasesResult result = mBillingClient.queryPurchases(BillingClient.SkuType.SUBS);

                            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                List<Purchase> purchases = result.getPurchasesList();
                                String productstring = "";
                                int i = 0;
                                // Joins each purchase's SKUs with ", " and the purchases with
                                // newlines; purchases with SKUs [a, b] and [c] give "a, b\nc".
                                for (Purchase p : purchases) {
                                    productstring += String.join(", ", p.getSkus());
                                    if (i < purchases.size() - 1) {
                                        productstring += "\n";
                                    }
                                    i++;
                                }

                                product.setText(productstring);

                            }

                        }
                        // Closing here pairs each startConnection with an endConnection once the
                        // query is done.
                        if (mBillingClient != null && mBillingClient.isReady()) {
                            mBillingClient.endConnection();
                        }
                    }

                    @Override
                    public void onBillingServiceDisconnected() {
                    }
                });
            }
        }

        // Acts only while a user is stored. It builds the dialog first, then requests the devices,
        // and shows the dialog only from the success callback.
        geraeteliste_btn.setOnClickListener(v -> {
            if(AppController.getInstance().getUserdatamodel()!=null) {
                View layout = getLayoutInflater().inflate(R.layout.list_layout, null);

                final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());



                builder.setCancelable(false);
                builder.setTitle("Aktive Geräte");
                builder.setView(layout);
                builder.setPositiveButton("OK", (dialog, id) -> {
                    dialog.dismiss();
                });

                // The args value is a JSON string built by concatenation, carrying the user's
                // login and a fixed clientID of "1".
                String args = "{\"login\": \""+ AppController.getInstance().getUserdatamodel().login+"\", \"clientID\": \"1\"}";

                Map<String, String> params = new HashMap<>();
                // methodName and namespace pick the server-side method that lists the user's
                // devices.
                params.put("methodName","getDevicesForUser");
                params.put("namespace","m31\\API\\DeviceMethods");
                params.put("args",args);


                if(getContext()!=null&&getContext().getApplicationContext()!=null) {
                    PostRequestWithVolley postRequestWithVolley = new PostRequestWithVolley(AppConfig.getDeviceRequestURL(), getContext().getApplicationContext(), params,new VolleyPostResponseDelegate(){

                        @Override
                        public void onSuccess(String result) {

                            LinkedList<Device> deviceList = new LinkedList<>();

                            try {
                                JSONObject jsonobj = new JSONObject(result);



                                // Expects the payload inside a "response" object. Any
                                // JSONException keeps the devices parsed so far, and the dialog is
                                // still shown.
                                jsonobj = jsonobj.getJSONObject("response");

                                if(jsonobj.optInt("status") == REQUEST_SUCCESS){


                                    // Each entry must carry string fields "deviceID" and "system",
                                    // or getString throws and parsing stops at that entry.
                                    JSONArray devices = jsonobj.getJSONObject("data").getJSONArray("devices");


                                    for(int n=0; n<devices.length();n++)
                                    {
                                        Device dev = new Device();

                                        JSONObject object = devices.getJSONObject(n);

                                        dev.deviceid = object.getString("deviceID");
                                        dev.system = object.getString("system");

                                        deviceList.add(dev);
                                    }
                                }



                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            ListView lv = layout.findViewById(R.id.listView);

                            if(getContext()!=null&&getContext().getApplicationContext()!=null) {
                                // The adapter is set only while a context exists; the dialog is
                                // shown either way.
                                lv.setAdapter(new GerateListArrayAdapter(getActivity(), deviceList));
                            }
                            AlertDialog ad = builder.create();
                            ad.show();

                        }

                        @Override
                        public void onFailed(VolleyError error) {

                        }
                    });

                    postRequestWithVolley.startRequest();
                }
            }
        });


        return fragment_profil;
    }


    /**
     * A context that is not an Activity leaves activity null. Casting null succeeds, so mListener
     * becomes null without an exception; only an Activity lacking OnFragmentInteractionListener
     * throws.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Activity activity = null;

        if (context instanceof Activity){
            activity=(Activity) context;
        }
        try {
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }


    }

    /**
     * Clearing mBillingClient makes the null checks in the pending billing callbacks skip their
     * work after detach. A screen-close analytics event is sent while an activity is still
     * attached.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        mBillingClient = null;
        if(getActivity()!=null){
            FirebaseOpts.sendFirebaseAnalytics(new FirebaseOpts.AnalyticsEvent(0, "SCREEN", "SCREEN_CLOSE", "Benutzerprofil", 1, "event_screen"),getActivity());
        }

    }

    /**
     * Fills the profile texts from the given user. Unlike the loop in onCreateView, each product
     * name gets its own newline, so "A" and "B" give "A\nB\n". The avatar loads without resizing
     * and only while an activity is attached.
     */
    private void setViewUserData(UserModel usermodel){

        vollname.setText(usermodel.givenname + " " + usermodel.surname);
        email.setText(usermodel.email);
        kndnr.setText(usermodel.custid);


        StringBuilder productstring = new StringBuilder();
        for (UserProductsModel p :usermodel.userProducts) {
            productstring.append(p.productname).append("\n");
        }


        product.setText(productstring.toString());

        String profileimageurl = "https://secure.gravatar.com/avatar/" + M31Utils.getMD5Hash(usermodel.email) + "?s=300&r=pg&d=404";
        if(getActivity()!=null) {
            mPicasso.load(profileimageurl).error(R.drawable.loginicon_schwarz).into(profilimage);
        }
    }

    /**
     * Success path of the login started from anmelde_btn: shows the profile and contact blocks,
     * sends a login event, fills the data and stops the spinner.
     */
    @Override
    public void userIsLoggedIn(UserModel usermodel) {

        switchprofil_login.setVisibility(View.GONE);
        switchprofil.setVisibility(View.VISIBLE);
        switchprofil_kontakt.setVisibility(View.VISIBLE);

        if (getActivity() != null) {

            try {
                // As at logout, a non-numeric customer id falls back to id 0 in the analytics
                // event.
                FirebaseOpts.sendFirebaseAnalytics(new FirebaseOpts.AnalyticsEvent(Integer.parseInt(usermodel.custid), "LOGIN", "USER_LOGIN", usermodel.login, 1, "event_login"), getActivity());
            }catch (NumberFormatException e){
                FirebaseOpts.sendFirebaseAnalytics(new FirebaseOpts.AnalyticsEvent(0, "LOGIN", "USER_LOGIN", usermodel.login, 1, "event_login"), getActivity());
            }
        }

        setViewUserData(usermodel);

        loading_img.setVisibility(View.GONE);
        loading_img.setIndeterminate(false);

    }

    @Override
    public void resumeSession() {

    }

    /**
     * Removes any stored user first so the screen and the stored state agree on being logged out.
     */
    @Override
    public void userLoginFailed(String info, int e) {

        if (AppController.getInstance() != null) {
            AppController.getInstance().deleteUser();
        }

        // The wrong-credentials toast appears only when info is non-empty; an empty info still
        // resets the view.
        if(!info.isEmpty()) {
            Toast.makeText(getActivity(), "Benutzername oder/und Passwort nicht korrekt!", Toast.LENGTH_LONG).show();
        }

        switchprofil_login.setVisibility(View.VISIBLE);
        switchprofil.setVisibility(View.GONE);
        switchprofil_kontakt.setVisibility(View.GONE);

        loading_img.setVisibility(View.GONE);
        loading_img.setIndeterminate(false);
    }

    @Override
    public void aboveMaxAllowedSessions(ArrayList<String> deviceidlist, boolean isSessionLoginResult, EvivaLoginHelper helper, String message, String password, String accesslevel) {
        if (!isSessionLoginResult) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setTitle("Maximale Geräte");
            builder.setMessage(message);
            builder.setCancelable(false);
            builder.setPositiveButton("OK", (dialog, which) -> {
                dialog.dismiss();
            });



            AlertDialog ad = builder.create();
            ad.show();
        }
        loading_img.setVisibility(View.GONE);
        loading_img.setIndeterminate(false);
    }

    /**
     * Builds the voucher dialog. The AllCaps filter turns typed input such as "ab12" into "AB12".
     * On Lollipop and later the dialog uses the material light alert theme. The view is inflated
     * even when no activity is attached, but the dialog is only shown when one is.
     */
    private void openAlertWindow() {

        LayoutInflater layoutInflater = getLayoutInflater();
        View einloesenView = layoutInflater.inflate(R.layout.gutscheineinloesen_layout, null);
        final EditText gutscheincode_edit = einloesenView.findViewById(R.id.gutscheincode_edit);
        gutscheincode_edit.setFilters(new InputFilter[] {
                new InputFilter.AllCaps()
        });
        Button einloesen_btn = einloesenView.findViewById(R.id.einloesen_btn);

        if (getActivity() != null) {
            AlertDialog.Builder alertDialogBuilder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                alertDialogBuilder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert);
            } else {
                alertDialogBuilder = new AlertDialog.Builder(getActivity());
            }

            alertDialogBuilder.setView(einloesenView);

            alertDialogBuilder
                    .setPositiveButton("Schließen", (dialog, id) -> dialog.dismiss());

            AlertDialog alertDialog = alertDialogBuilder.create();

            alertDialog.show();
        }

        einloesen_btn.setOnClickListener(v -> {

        });
    }


    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {

    }
}
