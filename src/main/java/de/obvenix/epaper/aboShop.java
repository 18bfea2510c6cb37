/*
 * Subscription shop that sells three Google Play subscriptions through the Billing Library, one
 * per button, with the product ids "1monatabo", "3monatabo" and "1jahrabo". Opening the view
 * connects once to check whether any subscription is already owned and, if so, disables all three
 * buttons. A button tap builds a new BillingClient, connects and checks owned subscriptions again.
 * After that, starteAboKauf looks up the tapped product and launches the purchase screen. The
 * purchase result comes back to onPurchasesUpdated, because this fragment is set as the
 * PurchasesUpdatedListener of every client it builds.
 */
package de.obvenix.epaper;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import de.obvenix.epaper.CostomControls.M31FragmentExt;
import de.obvenix.epaper.Interfaces.OnFragmentInteractionListener;
import de.obvenix.epaper.util.DBConnect;

import java.util.ArrayList;
import java.util.List;

public class aboShop extends M31FragmentExt  implements PurchasesUpdatedListener {

    private static final String ARG_INPUT = "frag_args_1_string";
    private static final String ARG_INPUT2 = "frag_args_2_string";

    private Integer mParam1;
    private Integer mParam2;

    private BillingClient mBillingClient;

    private OnFragmentInteractionListener mListener;

    private DBConnect mDB;

    private Button einmonatBTN;
    private Button dreimonatBTN;
    private Button einjahrBTN;

    private TextView premiumText;

    public aboShop() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getInt(ARG_INPUT);
            mParam2 = getArguments().getInt(ARG_INPUT2);
        }

        DBConnect.initialize(getContext().getApplicationContext());
        mDB = DBConnect.getInstance();

        // This first client is only used for the ownership check started from onCreateView. Each
        // button tap replaces it with a new one.
        mBillingClient = BillingClient.newBuilder(getContext().getApplicationContext()).enablePendingPurchases().setListener(this).build();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootview = inflater.inflate(R.layout.fragment_abo_shop, container, false);

        einmonatBTN = rootview.findViewById(R.id.einenmonat_btn);
        dreimonatBTN = rootview.findViewById(R.id.dreimonate_btn);
        einjahrBTN = rootview.findViewById(R.id.einjahr_btn);

        premiumText = rootview.findViewById(R.id.premiumText);

        // The typeface and the ownership check both need a context. Without one, the buttons still
        // get their listeners but keep their layout state.
        if (getContext() != null && getContext().getApplicationContext() != null) {
            Typeface georgia = Typeface.createFromAsset(getContext().getApplicationContext().getAssets(), "fonts/georgia.ttf");
            premiumText.setTypeface(georgia);
            startGooglePlayInappConnection();
        }

        // Each button passes its own product id. The id must match a subscription product set up
        // for the app in Google Play, or starteAboKauf finds no details and shows the failure
        // toast.
        dreimonatBTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
             startGooglePlayInappConnection("3monatabo");
            }
        });

        einmonatBTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startGooglePlayInappConnection("1monatabo");
            }
        });

        einjahrBTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startGooglePlayInappConnection("1jahrabo");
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

    private void startGooglePlayInappConnection() {
        // A ready client is disconnected first, so startConnection begins a fresh connection. The
        // setup callback runs asynchronously once the Play service answers.
        if (mBillingClient != null && mBillingClient.isReady()) {
            mBillingClient.endConnection();
        }

        if (mBillingClient != null) {

            mBillingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {

                    if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {

                        // queryPurchases answers synchronously with the subscriptions the Play
                        // Store knows for this account. Any entry, whichever product it is, gives
                        // all three buttons the same fixed colour value and disables them. Any
                        // other response code leaves the buttons as they are.
                        Purchase.PurchasesResult resultorder = mBillingClient.queryPurchases(BillingClient.SkuType.SUBS);
                        if (resultorder.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {

                            List<Purchase> purchases = resultorder.getPurchasesList();
                            if(purchases.size() > 0){
                                dreimonatBTN.setBackgroundColor(-2368549);
                                dreimonatBTN.setEnabled(false);
                                einjahrBTN.setBackgroundColor(-2368549);
                                einjahrBTN.setEnabled(false);
                                einmonatBTN.setBackgroundColor(-2368549);
                                einmonatBTN.setEnabled(false);
                            }

                        }
                    }
                }
                // A lost service connection is ignored. The next button tap connects again with a
                // new client.
                @Override
                public void onBillingServiceDisconnected() {}
            });
        }
    }

    private void starteAboKauf(final String sku){
        // Only called from a successful setup callback, where the client is ready. The else branch
        // shows the setup-failed toast.
        if (mBillingClient.isReady()) {

            List<String> skulist = new ArrayList<>();
            skulist.add(sku);

            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setSkusList(skulist).setType(BillingClient.SkuType.SUBS);
            // Details are requested for the single product id as a subscription, and the answer
            // arrives asynchronously. The loop keeps the entry whose id equals sku exactly, since
            // compareTo returns 0 only for equal strings. A null list or no match ends in the
            // failure toast.
            mBillingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(BillingResult billingResult,
                                                 List<SkuDetails> skuDetailsList) {

                    SkuDetails dreimonatSKU = null;
                    if (skuDetailsList != null) {
                        for ( SkuDetails skuDetails: skuDetailsList) {
                            Log.d("SKUDETAILS", skuDetails.getSku());
                            if (skuDetails.getSku().compareTo(sku) == 0) {
                                dreimonatSKU = skuDetails;
                            }
                        }
                    }


                    if (dreimonatSKU != null) {
                        BillingFlowParams.Builder flowParams = BillingFlowParams.newBuilder().setSkuDetails(dreimonatSKU);
                        // launchBillingFlow needs an activity to show the Play purchase screen.
                        // When the fragment has no activity, the same failure toast is shown
                        // through the application context instead.
                        if (getActivity() != null) {

                            mBillingClient.launchBillingFlow(getActivity() , flowParams.build());

                        } else if (getContext() != null && getContext().getApplicationContext() != null) {
                            Toast.makeText(getContext().getApplicationContext(), "Das Setup für die InApp Käufe ist fehlgeschlagen!", Toast.LENGTH_LONG).show();
                        }

                    } else {
                        if (getContext() != null && getContext().getApplicationContext() != null) {
                            Toast.makeText(getContext().getApplicationContext(), "Das Setup für die InApp Käufe ist fehlgeschlagen!", Toast.LENGTH_LONG).show();
                        }
                    }
                }
            });
        } else {
            if (getContext() != null && getContext().getApplicationContext() != null) {
                Toast.makeText(getContext().getApplicationContext(), "Das Setup für die InApp Käufe ist fehlgeschlagen!", Toast.LENGTH_LONG).show();
            }
        }
    }
    private void startGooglePlayInappConnection(final String sku) {


        // Every tap builds a new client from the application context and assigns it to
        // mBillingClient, so the setup callback and starteAboKauf both work on this newest client.
        if (getContext() != null && getContext().getApplicationContext() != null) {
            mBillingClient = BillingClient.newBuilder(getContext().getApplicationContext()).enablePendingPurchases().setListener(this).build();
        }

        if (mBillingClient != null && mBillingClient.isReady()) {
            mBillingClient.endConnection();
        }

        if (mBillingClient != null) {

            mBillingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {

                    if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {

                        // If the user has already bought the subscription --> disable the button
                        Purchase.PurchasesResult resultorder = mBillingClient.queryPurchases(BillingClient.SkuType.SUBS);
                        if (resultorder.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {

                            List<Purchase> purchases = resultorder.getPurchasesList();
                            // Only the one-month button changes here, while the check started from
                            // onCreateView disables all three.
                            if (purchases.size() > 0){
                                einmonatBTN.setBackgroundColor(-2368549);
                                einmonatBTN.setEnabled(false);
                            }
                        }

                        // The purchase lookup runs whatever the purchase query returned, as long
                        // as setup succeeded. A failed setup shows nothing at all.
                        starteAboKauf(sku);
                    }
                }
                @Override
                public void onBillingServiceDisconnected() {}

            });
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {

        // The connection is ended as soon as any purchase result arrives, so a later tap has to
        // connect again.
        if (mBillingClient != null && mBillingClient.isReady()) {
            mBillingClient.endConnection();
        }

        // Only OK is handled. With at least one purchase and an attached context, a success toast
        // is shown and all three buttons are disabled; without a context the buttons stay enabled.
        // Other codes, such as a cancelled purchase, change nothing.
        switch (billingResult.getResponseCode()) {
            case BillingClient.BillingResponseCode.OK:
                if (purchases != null && purchases.size() > 0
                        && getContext() != null && getContext().getApplicationContext() != null) {

                    Toast.makeText(getContext().getApplicationContext(), "Der Kauf des Abos war erfolgreich!", Toast.LENGTH_LONG).show();
                    dreimonatBTN.setBackgroundColor(-2368549);
                    dreimonatBTN.setEnabled(false);
                    einjahrBTN.setBackgroundColor(-2368549);
                    einjahrBTN.setEnabled(false);
                    einmonatBTN.setBackgroundColor(-2368549);
                    einmonatBTN.setEnabled(false);
                }
                break;
        }

    }
}
