/*
 * Requests a JSON array by URL through Volley. It hands the parsed array and a caller-chosen type
 * code to an M31JsonArrayFetchDelegate, or the VolleyError on failure. The last result also stays
 * readable through getResult.
 */
package de.obvenix.epaper.util;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;

import de.obvenix.epaper.Interfaces.M31JsonArrayFetchDelegate;

import org.json.JSONArray;

public class M31JsonArrayFetch {

	private static final String TAG = "JSONFETCH";
	private Context mContext = null;
	private M31JsonArrayFetchDelegate mDelegate = null; //Interface for Classes using
	private JSONArray mResult = null;
	private Integer mType = -1;

	public M31JsonArrayFetch(Context context, M31JsonArrayFetchDelegate delegate, int type) {
		this.mContext = context;
		this.mDelegate = delegate;
		this.mType = type;
	}

	public int getType(){
		return this.mType;
	}

	public JSONArray getResult(){
		return mResult;
	}
	public void getJsonResponse(final String url, Integer type) {
		// This call's type replaces the constructor's. The listener reads the field only when the
		// response arrives, so a second call made before then changes the type reported for the
		// first.
		this.mType = type;
		JsonArrayRequest jsonObjReq = new JsonArrayRequest(url,
				new Response.Listener<JSONArray>() {
					@Override
					public void onResponse(JSONArray response) {
						mResult = response;
						if (mDelegate != null) {
							mDelegate.didfinishFetchingJson(mResult, mType); //Call delegate method
						}

					}
				}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				if (mDelegate != null) {
					mDelegate.didReceiveError(error);
				}
			}
		});
		// Adding request to volley request queue
		int socketTimeout = 30000;//30 seconds
		// Volley grows the timeout by the multiplier on each retry: the one retry after 30 s waits
		// up to 60 s.
		DefaultRetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, 1.0f);
		jsonObjReq.setRetryPolicy(policy);
		NetworkUtils.getInstance(mContext).addToRequestQueue(jsonObjReq);

	}
}
