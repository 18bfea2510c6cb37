/*
 * Requests a JSON object by URL through Volley and passes the result and a type code to an
 * M31JsonFetchDelegate, or the VolleyError on failure. When a request fails while the device is
 * offline, it also sends an AnalyticsError under the EPAPER_NETWORK group.
 */
package de.obvenix.epaper.util;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import de.obvenix.epaper.Interfaces.M31JsonFetchDelegate;

import org.json.JSONObject;

public class M31JsonFetch {

	private static final String TAG = "JSONFETCH";
	private final Context mContext;
	private final M31JsonFetchDelegate mDelegate; //Interface for Classes using
	private JSONObject mResult = null;
	private Integer mType;

	public M31JsonFetch(Context context, M31JsonFetchDelegate delegate, int type ) {
		// Only the application context is kept, so this object holds no reference to the Context
		// it was given.
		this.mContext = context.getApplicationContext();
		this.mDelegate = delegate;
		this.mType = type;
	}

	public int getType(){
		return this.mType;
	}

	public JSONObject getResult(){
		return mResult;
	}

	public void getJsonResponse(final String url, Integer type) {
		this.mType = type;
		// A null request body makes Volley send a GET.
		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						mResult = response;
						if (mDelegate != null) {
							mDelegate.didfinishFetchingJson(mResult, mType); //Call delegate method
						}

					}
				}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				if (mDelegate != null) {
					// Analytics are sent only when a delegate is set and M31Utils reports no
					// connection. The URL becomes the action, and the error is marked fatal with
					// value 1.
					if(!M31Utils.isOnline(mContext)){
						FirebaseOpts.sendFirebaseAnalytics(new FirebaseOpts.AnalyticsError(0,FirebaseOpts.EVENT_GROUP_EPAPNETWORK,url,error,true,1),mContext);
					}

					mDelegate.didReceiveError(error);
				}
			}
		});
		// Adding request to volley request queue
		int socketTimeout = 30000;//30 seconds
		DefaultRetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, 1.0f);
		jsonObjectRequest.setRetryPolicy(policy);
		NetworkUtils.getInstance(mContext).addToRequestQueue(jsonObjectRequest);

	}
}
