/*
 * Backs a ListView of Device entries, showing each device's id and system with a delete button.
 * The button is hidden on the row whose device id matches this phone's ANDROID_ID, ignoring case.
 * Tapping it opens a confirmation dialog that cannot be dismissed from outside. Choosing "Ja"
 * sends a deleteDevice POST through PostRequestWithVolley, and only when the server's
 * response.status equals REQUEST_SUCCESS is the device removed from the shared list and the view
 * refreshed.
 */
package de.obvenix.epaper.ArrayAdapter;

import android.app.AlertDialog;
import android.content.Context;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.VolleyError;

import de.obvenix.epaper.Interfaces.DetaildViewDelegate;
import de.obvenix.epaper.Interfaces.VolleyPostResponseDelegate;
import de.obvenix.epaper.Models.Device;
import de.obvenix.epaper.R;
import de.obvenix.epaper.util.AppConfig;
import de.obvenix.epaper.util.AppController;
import de.obvenix.epaper.util.PostRequestWithVolley;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class GerateListArrayAdapter extends BaseAdapter {

    /**
     * This is the value that response.status must equal before a deleted device is taken out of
     * the list.
     */
    int REQUEST_SUCCESS = 257;
    int REQUEST_FAILURE = 4096;

    /**
     * This is the caller's list object, not a copy, so a successful delete removes the device from
     * the caller's list too.
     */
    LinkedList<Device> deviceList;
    private Context context;
    private DetaildViewDelegate mdelegate;

    public GerateListArrayAdapter(Context context, LinkedList<Device> deviceList) {
        this.context = context;
        this.deviceList = deviceList;
    }

    @Override
    public int getCount() {
        return deviceList.size();
    }

    @Override
    public Device getItem(int position) {
        return deviceList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {

        final Device item = getItem(position);

        normalContentViewHolder holder = null;
        // This is the holder pattern: a new row is inflated and its three child views are cached
        // in a tag, while a recycled row reuses its tag. Because rows are recycled, every field
        // below must be set on each call.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.geraeteliste_row, null);
            holder = new normalContentViewHolder();
            holder.gerateid = convertView.findViewById(R.id.gerateid);
            holder.geratesystem = convertView.findViewById(R.id.geratesystem);
            holder.device_delete = convertView.findViewById(R.id.device_delete);

            convertView.setTag(holder);
        } else {
            holder = (normalContentViewHolder) convertView.getTag();
        }

        holder.gerateid.setText(item.deviceid);
        holder.geratesystem.setText(item.system);

        // ANDROID_ID is read on every bind. If it is null, equalsIgnoreCase returns false and the
        // delete button stays visible.
        String thisDeviceId = Settings.Secure.getString(AppController.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID);
        // Visibility is set in both branches because a recycled row may still carry the other
        // state from its earlier device.
        if(item.deviceid.equalsIgnoreCase(thisDeviceId)){
            holder.device_delete.setVisibility(View.GONE);
        } else {
            holder.device_delete.setVisibility(View.VISIBLE);
        }

        // The listener is replaced on each bind and captures the item for this position, so a
        // recycled row deletes the device it now shows.
        holder.device_delete.setOnClickListener(v -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            // With cancelable set to false, the back key and taps outside do not close the dialog;
            // only "Ja" or "Abbrechen" do.
            builder.setCancelable(false);
            builder.setTitle("Gerät löschen");
            builder.setMessage("Möchten sie das Gerät aus der Liste entfernen?");
            builder.setPositiveButton("Ja",
                    (dialog, which) -> {

                        Map<String, String> params = new HashMap<String, String>();
                        params.put("methodName", "deleteDevice");
                        params.put("namespace", "m31\\API\\DeviceMethods");
                        // The args value is JSON text built by concatenation. For example, login
                        // u1 and device id abc give {"login": "u1", "clientID": "1", "deviceID":
                        // "abc"}.
                        params.put("args", "{\"login\": \"" + AppController.getInstance().getUserdatamodel().login + "\", \"clientID\": \"1\", \"deviceID\": \""+item.deviceid+"\"}");

                        PostRequestWithVolley postRequestWithVolley = new PostRequestWithVolley(AppConfig.getDeviceRequestURL(), context, params, new VolleyPostResponseDelegate() {
                            @Override
                            public void onSuccess(String result) {

                                try{

                                    // The code expects a body shaped like {"response": {"status":
                                    // ...}}. If "response" is missing, a JSONException is thrown
                                    // and printed, and the list stays unchanged. A missing status
                                    // makes optInt return 0, which never matches 257.
                                    JSONObject responseObject = new JSONObject(result);
                                    JSONObject mJsonResponse = responseObject.getJSONObject("response");

                                    int status = mJsonResponse.optInt("status");

                                    if(status == REQUEST_SUCCESS){
                                        // LinkedList.remove(Object) drops the first element that
                                        // is equal to item, and notifyDataSetChanged then redraws
                                        // the ListView without it.
                                        deviceList.remove(item);
                                        notifyDataSetChanged();
                                        dialog.dismiss();
                                    }


                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            }

                            @Override
                            public void onFailed(VolleyError error) {

                            }
                        });
                        // The request is only built and started after the user confirms with "Ja".
                        postRequestWithVolley.startRequest();
                    });
            // Set The Cancel Button Message
            builder.setNegativeButton("Abbrechen",
                    (dialog, which) -> {
                        // Cancel Action
                        dialog.cancel();
                    });
            // Create And show Alert Dialog Box
            AlertDialog alert = builder.create();
            alert.show();

        });

        return convertView;

    }

    /**
     * Caches a row's child views so getView does not repeat findViewById on recycled rows.
     */
    static class normalContentViewHolder{
        TextView gerateid;
        TextView geratesystem;
        Button device_delete;
    }

}
