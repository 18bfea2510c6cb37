/*
 * Logs a user in against the server, either by checking and resuming a stored session or by
 * sending username and password, and reports the outcomes to a LoginHelperDelegate.
 * executeUserLogin picks the path. With a stored user, checkUserSession asks for the session
 * state, which leads to a full login, a logout or loginUserWithSession; without one,
 * loginWithCredentials runs at once. Both login paths end in parseLoginData, which reads the
 * markup reply with Jsoup into a UserModel and hands it to a new DeviceManager. Every request is
 * asynchronous through PostRequestWithVolley, so results arrive only in callbacks, never as return
 * values.
 */
package de.obvenix.epaper.EvivaLoginUtils;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import com.android.volley.VolleyError;

import de.obvenix.epaper.Interfaces.LoginHelperDelegate;
import de.obvenix.epaper.Interfaces.VolleyPostResponseDelegate;
import de.obvenix.epaper.util.AppConfig;
import de.obvenix.epaper.util.AppController;
import de.obvenix.epaper.util.DBConnect;
import de.obvenix.epaper.util.PostRequestWithVolley;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.Elements;

/**
 * Loggt User ein (mit Sessionkey oder vollem Login).
 * Startet "Geraeteverwaltung" nach Erfolgreichem Login
 */
public class EvivaLoginHelper {

    /**
     * Set by each successful parseLoginData, or by logOutUser while it is still null; logOutUser
     * reuses an existing one instead of building another.
     */
    private DeviceManager mDeviceManager;
    private String mUsername;
    /**
     * Sent by loginWithCredentials and copied into every UserModel built by parseLoginData, on the
     * session path as well.
     */
    private String mPasswort;
    private String mCompleteLoginUrl;
    private LoginHelperDelegate mLoginHelperDelegate;
    /**
     * Handed unchanged to each DeviceManager and not read here otherwise.
     */
    private boolean mDatenspeichern;
    private Context mContext;
    private DBConnect mDB;

    public EvivaLoginHelper(Context context, String username, String passwort, boolean datenSpeichern, LoginHelperDelegate loginHelperDelegate)
    {
        mContext = context;
        // Read once here; loginWithCredentials appends &method=post, while loginUserWithSession
        // reads the URL again and appends &method=get.
        mCompleteLoginUrl = AppConfig.getPostLoginURL();
        mDatenspeichern = datenSpeichern;
        mLoginHelperDelegate = loginHelperDelegate;
        mPasswort = passwort;
        mUsername = username;
        DBConnect.initialize(mContext);
        mDB = DBConnect.getInstance();
    }

    /**
     * Does nothing when AppController has no instance. Only the stored session key decides the
     * path; the stored password is not used, since a full login sends mPasswort.
     */
    public void executeUserLogin()
    {
        if (AppController.getInstance() != null) {
            UserModel user = AppController.getInstance().getUserdatamodel();
            if (user != null)
            {
                String sessionkey = user.session;
                //Wenn Sessionkey gefunden wird -> Check bei sessionstatus wird gestartet
                checkUserSession(sessionkey);

            }
            else{
                //Wenn kein Sessionkey gefunden wird -> Volles Login wird durchgefuehrt
                loginWithCredentials();
            }
        }
    }

    public String getUsername(){
        return mUsername;
    }

    public Context getContext(){
        return mContext;
    }

    /**
     * With aboveSessions true, the device is unregistered. Otherwise the delegate gets a 401
     * failure and then aboveMaxAllowedSessions with an empty list. In both cases the stored user
     * is deleted afterwards. exceshTimes is not read.
     */
    public void logOutUser(String exceshTimes, boolean aboveSessions, String hours, String minutes) {

        if (aboveSessions)
        {
            // a helper made only to log out has no device manager yet: it unregisters the stored user's device
            if (mDeviceManager == null && AppController.getInstance() != null && AppController.getInstance().getUserdatamodel() != null)
               mDeviceManager = new DeviceManager(mContext, AppController.getInstance().getUserdatamodel(), this, mLoginHelperDelegate, mDatenspeichern);
            // With no stored user there is nothing to unregister, so only deleteUser below runs.
            if (mDeviceManager != null)
               mDeviceManager.unregisterDevice();
        }
        else if (mLoginHelperDelegate != null)
        {
            // Reports the same 401 code that parseLoginData uses for a rejected login, here with
            // an empty message.
            mLoginHelperDelegate.userLoginFailed("", 401);
            mLoginHelperDelegate.aboveMaxAllowedSessions(new ArrayList<String>(), false, this, hours, minutes, "");
        }

        if (AppController.getInstance() != null) {
            AppController.getInstance().deleteUser();
        }
    }

    /**
     * Sends a full login with the stored credentials. The device ID is ANDROID_ID, so it stays the
     * same across logins on one device. A network failure ends the login as failed, with no
     * message.
     */
    public void loginWithCredentials()
    {

        // Request fields; info, devicetyp and puid are the same for every login.
        Map<String, String> json = new HashMap<>();
        json.put("username", this.mUsername);
        json.put("password", this.mPasswort);
        json.put("deviceID", Settings.Secure.getString(AppController.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID));
        json.put("info", "epaperapp");
        json.put("devicetyp", "android");
        json.put("puid", "1");
        // The reply goes to parseLoginData in the callback, so this method returns before the
        // login is decided.
        PostRequestWithVolley rq = new PostRequestWithVolley(mCompleteLoginUrl + "&method=post", this.getContext(), json, new VolleyPostResponseDelegate() {
            @Override
            public void onSuccess(String result) {
                parseLoginData(result);
            }

            @Override
            public void onFailed(VolleyError volleyError) {
                volleyError.printStackTrace();
                if (mLoginHelperDelegate != null)
                    mLoginHelperDelegate.userLoginFailed("", 500);
            }
        });
        rq.startRequest();
    }

    /**
     * Asks the server for the state of the stored session and branches on data.statusValue. 2
     * starts a full login, 5 logs the user out, and any other value resumes the session. status is
     * read but does not decide anything. A missing field throws JSONException, which ends the
     * login as failed, with no message.
     */
    private void checkUserSession(final String session)
    {

        if (AppController.getInstance() != null) {

            HashMap<String, String> hashMap = new HashMap<String, String>();
            hashMap.put("methodName", "evivaSessionValid");
            hashMap.put("namespace", "m31\\API\\EvivaMethods");
            // args is a JSON string built by concatenation: session abc gives {"sessionID": "abc",
            // "clientID": 1}.
            hashMap.put("args", "{\"sessionID\": \""+ session +"\", \"clientID\": 1}");

            PostRequestWithVolley rq = new PostRequestWithVolley(AppConfig.getDeviceRequestURL(), this.getContext(), hashMap, new VolleyPostResponseDelegate() {
                @Override
                public void onSuccess(String result) {
                    JSONObject json_obj_response = null;
                    try {
                        json_obj_response = new JSONObject(result);
                        // Expected reply shape: {"response": {"status": ..., "data":
                        // {"statusValue": ...}}}.
                        JSONObject res = json_obj_response.getJSONObject("response");
                        JSONObject data = res.getJSONObject("data");
                        int status = res.getInt("status");
                        int value = data.getInt("statusValue");
                        // Only 2 and 5 are special; a statusValue of 0, 3 or any other number
                        // resumes the session.
                        switch (value)
                        {
                            case 2:
                            //Sessionstatus -> nicht mehr existent
                            loginWithCredentials();
                            break;

                            case 5:
                            //Sessionstatus -> ungültig
                            logOutUser(null, false, "", "");
                            break;

                            default:
                            //Sessionstatus -> Valide
                            loginUserWithSession(session);
                            break;

                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (mLoginHelperDelegate != null)
                            mLoginHelperDelegate.userLoginFailed("", 500);
                    }
                }

                @Override
                public void onFailed(VolleyError volleyError) {
                    // A network failure is only logged; the delegate is not called on this path.
                    volleyError.printStackTrace();
                }
            });
            rq.startRequest();

        }

    }

    /**
     * Loads the user data for a valid session, then tells the server to resume it, unless the
     * login failed with 401 and the user was deleted.
     */
    public void loginUserWithSession(final String session)
    {
        // Here the session ID and puid go in the query string and the body map is empty, unlike
        // the other requests.
        PostRequestWithVolley rq = new PostRequestWithVolley(AppConfig.getPostLoginURL()+ "&method=get&sessionid=" + session +"&puid=1", this.getContext(), new HashMap<String, String>(), new VolleyPostResponseDelegate() {
            @Override
            public void onSuccess(String result) {
                parseLoginData(result);
                // Within parseLoginData only a 401 deletes the stored user; parse errors and other
                // codes leave it in place, so resumeSession can still run after them.
                if (AppController.getInstance().getUserdatamodel() != null)
                    resumeSession(session);
            }

            @Override
            public void onFailed(VolleyError volleyError) {
                volleyError.printStackTrace();
            }
        });
        rq.startRequest();
    }

    /**
     * Same request shape as checkUserSession but with evivaSessionResume. The reply is only
     * logged, and any successful reply is reported to the delegate as a resumed session.
     */
    private void resumeSession(String session)
    {
        if (AppController.getInstance() != null) {

            HashMap<String, String> hashMap = new HashMap<String, String>();
            hashMap.put("methodName", "evivaSessionResume");
            hashMap.put("namespace", "m31\\API\\EvivaMethods");
            hashMap.put("args", "{\"sessionID\": \""+ session +"\", \"clientID\": 1}");

            PostRequestWithVolley rq = new PostRequestWithVolley(AppConfig.getDeviceRequestURL(), this.getContext(), hashMap, new VolleyPostResponseDelegate() {
                @Override
                public void onSuccess(String result) {
                    Log.d("resumeSession", result);
                    if (mLoginHelperDelegate != null)
                        mLoginHelperDelegate.resumeSession();
                }

                @Override
                public void onFailed(VolleyError volleyError) {
                    volleyError.printStackTrace();
                }
            });
            rq.startRequest();
        }
    }

    /**
     * Branches on the code attribute of the result element. 200 builds the user and passes it on,
     * 401 deletes the stored user and reports failure, and any exception ends as a 500 failure.
     */
    private void parseLoginData(String data)
    {
        try {
            Document dataDoc = Jsoup.parse(data);

            // With no result element or no code attribute, attr gives an empty string and parseInt
            // throws, so the catch reports 500; a reply with code="200" continues below.
            Integer code = Integer.parseInt( dataDoc.select("result").attr("code"));
            if (code == 200)
            {
                Elements accessLevel = dataDoc.select("accesslevel");
                Elements givename = dataDoc.select("givenname");
                Elements surname = dataDoc.select("surname");
                Elements salutation = dataDoc.select("salutation");
                Elements custId = dataDoc.select("custid");
                Elements subscriptionNumber = dataDoc.select("subscriptionnumber");
                Elements login = dataDoc.select("login");
                Elements email = dataDoc.select("email");
                Elements products = dataDoc.select("products");
                Elements session = dataDoc.select("session");

                // get(0) throws on a missing element, so every field here except
                // subscriptionnumber is required; a missing one ends in the catch.
                String firstname = givename.get(0).text();
                String lastname = surname.get(0).text();
                String sal = salutation.get(0).text();
                String custID = custId.get(0).text();
                String sessionID = session.get(0).text();
                // subscriptionnumber is optional and becomes an empty string when absent.
                String subscrnum = subscriptionNumber.size() > 0 ? subscriptionNumber.get(0).text() : "";
                String lgn = login.get(0).text();
                String em = email.get(0).text();
                // A non-numeric accesslevel makes parseInt throw, which also lands in the catch.
                int acL = Integer.parseInt(accessLevel.get(0).text());
                UserModel userModel = new UserModel();
                userModel.surname = lastname;
                userModel.givenname = firstname;
                userModel.accesslevel = acL;
                userModel.salutation = sal;
                userModel.custid = custID;
                userModel.subscriptionnumber = subscrnum;
                userModel.login = lgn;
                userModel.email = em;
                // The password comes from this helper, not from the reply.
                userModel.passwort = this.mPasswort;
                userModel.session = sessionID;
                LinkedList<UserProductsModel> userProductsModels = new LinkedList<>();

                // Each child of every products element becomes one product: its first direct text
                // node is the name and its id attribute the ID. For example, <products><item
                // id="7">News</item></products> yields name News and id 7. A child with no direct
                // text throws and ends in the catch.
                for (Element childNodes : products) {
                    for (Element child : childNodes.children()) {
                        UserProductsModel userProducts = new UserProductsModel();
                        userProducts.productname = ((TextNode)child.textNodes().get(0)).text();
                        userProducts.productid = child.attr("id");
                        userProducts.fk_custid = custID;
                        userProductsModels.add(userProducts);
                    }
                }
                userModel.userProducts = userProductsModels;

                // A new DeviceManager replaces any earlier one; logOutUser later reuses it instead
                // of building its own.
                mDeviceManager = new DeviceManager(mContext, userModel, this, mLoginHelperDelegate, mDatenspeichern);
                mDeviceManager.startProgressAfterLogin();
            }
            else if (code == 402)
            {

            }
            else if (code == 401)
            {
                // Deleting first means loginUserWithSession finds no user and skips resumeSession.
                AppController.getInstance().deleteUser();
                mLoginHelperDelegate.userLoginFailed("Anmeldung fehlgeschlagen", code);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Parser errors and the throws noted above all end here as a 500 failure with this
            // message.
            mLoginHelperDelegate.userLoginFailed("JSON Parser Failed", 500);
        }
    }

    /**
     * Forwards to the delegate with this helper added, so the delegate gets an object it can call
     * back on.
     */
    public void aboveMaxAllowedSessions(ArrayList<String> SessionIDs, boolean rememberme, String username, String password, String permission)
    {
        mLoginHelperDelegate.aboveMaxAllowedSessions(SessionIDs, rememberme, this, username, password, permission);
    }

    /**
     * The setters change the credentials for the next loginWithCredentials; a new password is also
     * what parseLoginData stores next.
     */
    public void setUsername(String username){
        this.mUsername = username;
    }

    public void setPassword(String passwort){
        this.mPasswort = passwort;
    }

}
