/*
 * Posts a device's push registration to deviceRegister.php under the server path from AppConfig
 * and logs the MSG field of the JSON reply.
 */
package de.obvenix.epaper.FirebaseMessaging;

import android.content.Context;
import android.util.Log;

import com.android.volley.VolleyError;

import de.obvenix.epaper.Interfaces.VolleyPostResponseDelegate;
import de.obvenix.epaper.Models.DeviceModel;
import de.obvenix.epaper.util.AppConfig;
import de.obvenix.epaper.util.PostRequestWithVolley;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterDevice {

    /**
     * Only CompletePath is read from this instance.
     */
    private AppConfig config = new AppConfig();
    /**
     * Holds the last parsed reply, which is only logged.
     */
    private JSONObject json;
    private Context mContext;

    public RegisterDevice(Context context)
    {
        this.mContext = context;
    }

    /**
     * Does nothing for a null model; otherwise sends the model's four fields under name, data,
     * deviceType and active.
     */
    public void sendData(DeviceModel dev)
    {
        if (dev != null)
        {
            Map<String, String> params = new HashMap<String, String>();
            params.put("name", dev.devicename);
            params.put("data", dev.data);
            params.put("deviceType", dev.deviceType);
            params.put("active", dev.active);
            String url = config.CompletePath + "/deviceRegister.php";
            PostRequestWithVolley request = new PostRequestWithVolley(url, mContext, params, new VolleyPostResponseDelegate() {
                @Override
                public void onSuccess(String result) {
                    try {
                        // A non-JSON reply or one without MSG is caught and only printed.
                        json = new JSONObject(result);
                        Log.d("RegisterDevice", json.getString("MSG"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailed(VolleyError volleyError) {

                }
            });
            request.startRequest();
        }
    }

}
