/*
 * Drives the device-slot check that follows a successful login by chaining asynchronous RPC posts
 * to one device endpoint. getConfig runs first and caches server-supplied message texts in public
 * fields and in the "deviceconfig" preferences. It then calls isDeviceRegistered, whose status
 * decides whether the user is logged in, logged out with one of the cached texts, or sent on to
 * initRegisterDevice. initRegisterDevice asks for the remaining device count and calls
 * registerDevice only when the count is above zero, and registerDevice logs the user in on
 * success. Each request is a map of methodName, namespace and, for most calls, a JSON args string,
 * and each later step of the chain starts from the previous step's success callback.
 */
package de.obvenix.epaper.EvivaLoginUtils;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Log;

import com.android.volley.VolleyError;

import de.obvenix.epaper.Interfaces.LoginHelperDelegate;
import de.obvenix.epaper.Interfaces.VolleyPostResponseDelegate;
import de.obvenix.epaper.util.AppConfig;
import de.obvenix.epaper.util.AppController;
import de.obvenix.epaper.util.PostRequestWithVolley;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceManager {

    // response status codes
    private final int DEVICE_ALREADY_REGISTERED = 16;
    /**
     * The constants are compared against the int from optInt("status"), so the hex literals match
     * by value: a server status of 257 equals REQUEST_SUCCESS (0x0101) and 17 equals
     * DEVICE_MAX_REACHED. Because they are final with constant initializers, they can serve as
     * case labels inside the anonymous callbacks.
     */
    private final int DEVICE_MAX_REACHED = 0x0011;
    private final int USER_NOT_FOUND = 0x0100;
    private final int REQUEST_SUCCESS = 0x0101;
    private final int DEVICE_NOT_FOUND = 0x0110;
    private final int DEVICE_BLOCKED = 0x0111;
    private final int DEVICE_FREE = 0x1001;
    private final int REQUEST_FAILURE = 0x1000;

    //callback texts
    public String mCallbackTextiOSNoFree = "";
    /**
     * These texts start empty and are filled only by a successful getConfig. isDeviceRegistered
     * and initRegisterDevice pass them to logOutUser, so calling those methods before getConfig
     * has completed hands over empty strings.
     */
    public String mCallbackTextNoFreeSession = "";
    public String mCallbackTextiOSBlocked = "";

    /**
     * Set and persisted by getConfig, but not read anywhere in this class.
     */
    public String mLockTextB = "";
    public String mLockTextA = "";

    private Context mContext;
    private UserModel mUsermodel;
    private final EvivaLoginHelper mEvivaLoginHelper;
    private final LoginHelperDelegate mLoginHelperDelegate;
    /**
     * Passed unchanged to AppController.setUserdata on every login path.
     */
    private final boolean mDatenspeichern;
    private SharedPreferences mPref;


    /**
     * Only stores the collaborators and opens the private "deviceconfig" preferences. No request
     * is sent until startProgressAfterLogin or another public method is called.
     */
    public DeviceManager(Context context, UserModel usermodel, EvivaLoginHelper evivaLoginHelper, LoginHelperDelegate loginHelperDelegate, boolean datenspeichern) {
        mContext = context;
        mUsermodel = usermodel;
        mEvivaLoginHelper = evivaLoginHelper;
        mLoginHelperDelegate = loginHelperDelegate;
        mDatenspeichern = datenspeichern;

        mPref = mContext.getSharedPreferences("deviceconfig", Context.MODE_PRIVATE);
    }

    /**
     * Entry point of the chain. It only starts getConfig, and everything afterwards happens in
     * response callbacks, so this returns before any result is known.
     */
    public void startProgressAfterLogin() {
        getConfig();
    }

    /**
     * Registers this device's ANDROID_ID for the user with clientID 1. DEVICE_ALREADY_REGISTERED
     * is treated like success, so a repeated registration still logs the user in. Any other
     * status, a JSON error or a network failure ends the chain with only a stack trace and no
     * delegate call.
     */
    public void registerDevice() {

        Map<String, String> params = new HashMap<>();
        //RPC Methode
        params.put("methodName", "registerDevice");
        params.put("namespace", "m31\\API\\DeviceMethods");
        // JSONObject.quote escapes the login and wraps it in quotes, while the ANDROID_ID is
        // placed between literal quotes as it is.
        params.put("args", "{\"deviceType\": \"android\",  \"deviceID\": \"" + Settings.Secure.getString(AppController.getInstance().getContentResolver(),
                Settings.Secure.ANDROID_ID) + "\", \"login\": " + JSONObject.quote(this.mUsermodel.login) + ", \"clientID\": \"1\"  }");

        new PostRequestWithVolley(AppConfig.getDeviceRequestURL(), mContext, params, new VolleyPostResponseDelegate() {
            @Override
            public void onSuccess(String response) {
                JSONObject json = null;
                try {
                    json = new JSONObject(response);
                    JSONObject jsonresponse = json.getJSONObject("response");

                    int intStatus = jsonresponse.optInt("status");

                    switch (intStatus) {
                        case DEVICE_ALREADY_REGISTERED:
                        case REQUEST_SUCCESS:
                            // User data is stored before the delegate is told, so the delegate
                            // receives the model just saved, read back through getUserdatamodel.
                            AppController.getInstance().setUserdata(mUsermodel, mDatenspeichern);
                            mLoginHelperDelegate.userIsLoggedIn(AppController.getInstance().getUserdatamodel());

                            break;

                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(VolleyError error) {
                error.printStackTrace();
            }
        }).startRequest();

    }

    /**
     * On REQUEST_SUCCESS, copies the texts from response.data into the fields and preferences,
     * then continues with isDeviceRegistered. Any other status stops the chain here without a
     * callback.
     */
    public void getConfig() {

        Map<String, String> params = new HashMap<>();
        //RPC Methode
        params.put("methodName", "getConfig");
        params.put("namespace", "m31\\API\\DeviceMethods");

        new PostRequestWithVolley(AppConfig.getDeviceRequestURL(), mContext, params, new VolleyPostResponseDelegate() {
            @Override
            public void onSuccess(String response) {
                JSONObject json = null;
                try {
                    json = new JSONObject(response);
                    JSONObject jsonresponse = json.getJSONObject("response");
                    int intStatus = jsonresponse.optInt("status");

                    if (intStatus == REQUEST_SUCCESS) {
                        JSONObject rawData = jsonresponse.getJSONObject("data");

                        // optString yields an empty string for any key missing from data, so an
                        // absent text overwrites an earlier value with an empty one.
                        String lockTextA = rawData.optString("lockTextA");
                        String lockTextB = rawData.optString("lockTextB");
                        String callbackTextiOSBlocked = rawData.optString("callbackTextiOSBlocked");

                        String callbackTextiOSNoFree = rawData.optString("callbackTextiOSNoFree");
                        String callbackTextNoFreeSession = rawData.optString("callbackTextNoFreeSession");
                        // callbackTextSessionTransfer has no field and is only written to
                        // preferences.
                        String callbackTextSessionTransfer = rawData.optString("callbackTextSessionTransfer");

                        mCallbackTextiOSNoFree = callbackTextiOSNoFree;
                        mLockTextA = lockTextA;
                        mLockTextB = lockTextB;
                        mCallbackTextiOSBlocked = callbackTextiOSBlocked;
                        mCallbackTextNoFreeSession = callbackTextNoFreeSession;

                        // Each key is written through its own editor and apply(), which persists
                        // asynchronously. The fields already hold the values, so the following
                        // isDeviceRegistered call does not depend on the writes.
                        mPref.edit().putString("mCallbackTextiOSNoFree", mCallbackTextiOSNoFree).apply();
                        mPref.edit().putString("mLockTextA", mLockTextA).apply();
                        mPref.edit().putString("mLockTextB", mLockTextB).apply();
                        mPref.edit().putString("mCallbackTextiOSBlocked", mCallbackTextiOSBlocked).apply();
                        mPref.edit().putString("mCallbackTextNoFreeSession", mCallbackTextNoFreeSession).apply();
                        mPref.edit().putString("callbackTextSessionTransfer", callbackTextSessionTransfer).apply();

                        // Called only after the fields are set, because its logout branches pass
                        // mCallbackTextiOSBlocked and mCallbackTextiOSNoFree.
                        isDeviceRegistered();
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(VolleyError error) {
                error.printStackTrace();
            }
        }).startRequest();

    }

    /**
     * Sends the same device and login identification as registration. The response is only parsed
     * as JSON and logged, with no status handling and no callbacks.
     */
    public void unregisterDevice() {

        Map<String, String> params = new HashMap<>();
        //RPC Methode
        params.put("methodName", "unregisterDevice");
        params.put("namespace", "m31\\API\\DeviceMethods");
        params.put("args", "{\"deviceID\": \"" + Settings.Secure.getString(AppController.getInstance().getContentResolver(),
                Settings.Secure.ANDROID_ID) + "\", \"login\": " + JSONObject.quote(this.mUsermodel.login) + ", \"clientID\": \"1\"  }");

        new PostRequestWithVolley(AppConfig.getDeviceRequestURL(), mContext, params, new VolleyPostResponseDelegate() {
            @Override
            public void onSuccess(String response) {
                JSONObject json = null;
                try {
                    json = new JSONObject(response);
                    Log.d("unregisterDevice", response);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(VolleyError error) {
                error.printStackTrace();
            }
        }).startRequest();

    }

    public void isDeviceRegistered() {


        Map<String, String> params = new HashMap<>();
        //RPC Methode
        params.put("methodName", "isDeviceRegistered");
        params.put("namespace", "m31\\API\\DeviceMethods");
        params.put("args", "{\"deviceID\": \"" + Settings.Secure.getString(AppController.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID) + "\", \"login\": " + JSONObject.quote(this.mUsermodel.login) + ", \"clientID\": \"1\" }");

        new PostRequestWithVolley(AppConfig.getDeviceRequestURL(), mContext, params, new VolleyPostResponseDelegate() {
            @Override
            public void onSuccess(String response) {
                JSONObject json = null;
                try {
                    json = new JSONObject(response);
                    JSONObject jsonresponse = json.getJSONObject("response");
                    // optInt returns 0 when status is absent or not numeric. Since 0 matches no
                    // case label, it takes the default branch and logs the user in.
                    int intStatus = jsonresponse.optInt("status");
                    switch (intStatus) {
                        // An unknown device goes through the slot-count check before registration,
                        // rather than being registered at once.
                        case DEVICE_NOT_FOUND:
                            //Device not found - REGISTER DEVICE
                            initRegisterDevice();
                            break;
                        case DEVICE_BLOCKED:
                            // device is blocked for this user
                            mEvivaLoginHelper.logOutUser("", false, mCallbackTextiOSBlocked, "");
                            break;
                        case DEVICE_MAX_REACHED:
                            // no free device slot left
                            mEvivaLoginHelper.logOutUser("", false, mCallbackTextiOSNoFree, "");
                            break;
                        // These statuses end the chain with no login, no logout and no delegate
                        // call.
                        case USER_NOT_FOUND:
                        case REQUEST_FAILURE:
                            break;
                        // DEVICE_FREE and every unlisted status, for example 257, log the user in
                        // directly without registering.
                        case DEVICE_FREE:
                        default:
                            //Device is already registered - log the user in
                            AppController.getInstance().setUserdata(mUsermodel, mDatenspeichern);
                            mLoginHelperDelegate.userIsLoggedIn(AppController.getInstance().getUserdatamodel());
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(VolleyError error) {
                error.printStackTrace();
            }
        }).startRequest();

    }

    /**
     * Asks how many device slots the login has left before registering. Only a REQUEST_SUCCESS
     * response acts on the count. For example, 2 slots left leads to registerDevice, while 0, or a
     * missing count that optInt reads as 0, logs the user out with the no-free text.
     */
    public void initRegisterDevice() {
        Map<String, String> params = new HashMap<>();
        //RPC Methode
        params.put("methodName", "getNumDevicesLeft");
        params.put("namespace", "m31\\API\\DeviceMethods");
        // Only login and clientID are sent; no device ID is included in this query.
        params.put("args", "{\"login\": " + JSONObject.quote(this.mUsermodel.login) + ", \"clientID\": \"1\"  }");

        new PostRequestWithVolley(AppConfig.getDeviceRequestURL(), mContext, params, new VolleyPostResponseDelegate() {
            @Override
            public void onSuccess(String response) {
                JSONObject json = null;
                try {
                    json = new JSONObject(response);
                    JSONObject jsonresponse = json.getJSONObject("response");
                    int intStatus = jsonresponse.optInt("status");
                    if (intStatus == REQUEST_SUCCESS) {
                        JSONObject rawData = jsonresponse.getJSONObject("data");
                        int devices = rawData.optInt("numberOfDevicesLeft");


                        if (devices > 0) {
                            registerDevice();
                        } else {
                            // no free device slot left
                            mEvivaLoginHelper.logOutUser("", false, mCallbackTextiOSNoFree, "");

                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(VolleyError error) {
                // As in the other requests, a network failure is only printed, leaving the login
                // flow without an outcome.
                error.printStackTrace();
            }
        }).startRequest();
    }
}
