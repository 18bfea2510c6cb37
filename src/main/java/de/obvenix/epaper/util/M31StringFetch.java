/*
 * Requests a URL through Volley as a GET. It delivers the response body text to a
 * StringDownloadDelegate, or the VolleyError when the request fails.
 */
package de.obvenix.epaper.util;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import de.obvenix.epaper.Interfaces.StringDownloadDelegate;

/**
 * Fetches a plain string; unlike the JSON fetchers, it parses nothing.
 */
public class M31StringFetch {

	private static final String TAG = "JSONFETCH";
	private Context mContext = null;
	private StringDownloadDelegate mDelegate = null; //Interface for Classes using
	/**
	 * Holds the last successful response; it stays null until one arrives and a later failure does
	 * not clear it.
	 */
	private String mResult = null;


	public M31StringFetch(Context context, StringDownloadDelegate delegate) {

		this.mContext = context;
		this.mDelegate = delegate;
	}


	public String getResult(){
		return mResult;
	}
	public void getStringResponse(final String url) {
		StringRequest stringrequest = new StringRequest(url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						mResult = response;
						if (mDelegate != null) {
							mDelegate.didDownloadCompleted(mResult); //Call delegate method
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
		// The first attempt times out after 30 s. The one retry waits up to 60 s, because the
		// multiplier 1.0 adds the current timeout again.
		DefaultRetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, 1.0f);
		stringrequest.setRetryPolicy(policy);
		NetworkUtils.getInstance(mContext).addToRequestQueue(stringrequest);

	}
}
